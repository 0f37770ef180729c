/*
 * Region level of the address objects, first in CladdrObject.TYPES; no fields of its own.
 */
package com.melrinia.sinker.core;

public class CladdrRegion extends CladdrObject {
}
