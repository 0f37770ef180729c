/*
 * Content-backed reference row of type "budget_codes"; the class adds nothing but that type name.
 */
package com.melrinia.sinker.core;

/**
 * Статья справочника статей ДДС: [0] разрез, [1] справочник, [2] код, [3] наименование, [4] признак акцепта без проверки.
 */
public class BudgetCodeInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "budget_codes";
  }
}
