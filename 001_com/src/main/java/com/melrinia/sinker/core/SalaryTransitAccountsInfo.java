package com.melrinia.sinker.core;

/**
 * Транзитный счет зарплатного проекта.
 */
public class SalaryTransitAccountsInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "salary_transit_accounts";
  }
}
