/*
 * Content-backed reference row of type "banks_details_history", with a nullable branchId.
 */
package com.melrinia.sinker.core;

/**
 * История реквизитов банка.
 */
public class BanksDetailsHistory extends ContentRef {
  public Long branchId;

  @Override
  protected String getRefType() {
    return "banks_details_history";
  }
}
