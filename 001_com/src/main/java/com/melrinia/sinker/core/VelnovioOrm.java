/*
 * Root of every stored class here, giving each one a Long oid.
 */
package com.melrinia.sinker.core;

/**
 * The base of the stored classes: oid is the object's identifier in its database, set on insert.
 */
public class VelnovioOrm {
  public Long oid;
}
