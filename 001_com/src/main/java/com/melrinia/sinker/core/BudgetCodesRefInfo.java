/*
 * Content-backed reference row whose type name is "budget_codes_ref".
 */
package com.melrinia.sinker.core;

/**
 * Справочник статей ДДС.
 */
public class BudgetCodesRefInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "budget_codes_ref";
  }
}
