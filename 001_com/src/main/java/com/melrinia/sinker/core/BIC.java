/*
 * Reference-book row that adds only the bic string to AbstractRef.
 */
package com.melrinia.sinker.core;

/**
 * Запись справочника банков с БИК.
 */
public class BIC extends AbstractRef {
  public String bic;
}
