/*
 * Stored row mapping a className string to a Long InternalId.
 */
package com.melrinia.sinker.core;

/**
 * Соответствие типа документа его внутреннему идентификатору.
 */
public class IdMapClass extends VelnovioOrm {
  public String className;
  public Long InternalId;
}
