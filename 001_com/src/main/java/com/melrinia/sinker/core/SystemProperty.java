/*
 * Stored name/value string pair; DatabaseInitializer fills rows from property.* keys.
 */
package com.melrinia.sinker.core;

/**
 * Системное свойство: имя и значение.
 */
public class SystemProperty extends VelnovioOrm {
  public String name;
  public String value;
}
