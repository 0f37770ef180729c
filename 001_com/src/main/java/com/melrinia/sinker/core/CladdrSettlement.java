/*
 * Settlement level of the address objects, fourth in CladdrObject.TYPES; no fields of its own.
 */
package com.melrinia.sinker.core;

public class CladdrSettlement extends CladdrObject {
}
