/*
 * Stored template: a name, an appName and the raw XLS file bytes; DatabaseInitializer sets a fixed
 * appName.
 */
package com.melrinia.sinker.core;

/**
 * Шаблон XLS приложения.
 */
public class XLSTemplate extends VelnovioOrm {
  public String name;
  public String appName;
  public byte[] content;
}
