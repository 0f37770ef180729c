package com.melrinia.sinker.core;

/**
 * Счет бюджета: [2] БИК, [3] счет.
 */
public class BudgetAccountsInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "budget_accounts";
  }
}
