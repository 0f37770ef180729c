/*
 * Street level of the address objects, last in CladdrObject.TYPES; no fields of its own.
 */
package com.melrinia.sinker.core;

public class CladdrStreet extends CladdrObject {
}
