/*
 * City level of the address objects, third in CladdrObject.TYPES; no fields of its own.
 */
package com.melrinia.sinker.core;

public class CladdrCity extends CladdrObject {
}
