/*
 * Content-backed reference row of type "budget_codes_sections", with no fields of its own.
 */
package com.melrinia.sinker.core;

/**
 * Аналитический разрез бюджета: [0] наименование, [1] признак по умолчанию, [2] тип.
 */
public class BudgetCodeSectionInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "budget_codes_sections";
  }
}
