/*
 * Stored print form keyed by section, with its files held in one byte array.
 */
package com.melrinia.sinker.core;

/**
 * Пользовательская печатная форма раздела (gzip-пакет файлов).
 */
public class CustomPrintForm extends VelnovioOrm {
  public String section;
  public byte[] printData;
}
