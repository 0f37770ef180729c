package com.melrinia.sinker.core;

/**
 * Запись справочника банков с БИК.
 */
public class BIC extends VelnovioOrm {
  public String bic;
}
