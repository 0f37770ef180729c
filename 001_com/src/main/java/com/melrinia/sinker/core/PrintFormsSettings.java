/*
 * Stored row linking a docType to an int type and a section.
 */
package com.melrinia.sinker.core;

/**
 * Настройка печатной формы типа документа.
 */
public class PrintFormsSettings extends VelnovioOrm {
  public String docType;
  public int type;
  public String section;
}
