/*
 * Content-backed reference row of type "budget_accounts", with a nullable budgetId.
 */
package com.melrinia.sinker.core;

/**
 * Счет бюджета: [2] БИК, [3] счет.
 */
public class BudgetAccountsInfo extends ContentRef {
  public Long budgetId;

  @Override
  protected String getRefType() {
    return "budget_accounts";
  }
}
