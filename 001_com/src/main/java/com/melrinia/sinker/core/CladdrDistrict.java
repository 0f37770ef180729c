/*
 * District level of the address objects, second in CladdrObject.TYPES; no fields of its own.
 */
package com.melrinia.sinker.core;

public class CladdrDistrict extends CladdrObject {
}
