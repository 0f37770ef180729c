/*
 * Content-backed reference row whose type name is "budget".
 */
package com.melrinia.sinker.core;

/**
 * Бюджет.
 */
public class BudgetInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "budget";
  }
}
