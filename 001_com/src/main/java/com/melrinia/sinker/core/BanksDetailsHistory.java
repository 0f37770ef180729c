package com.melrinia.sinker.core;

/**
 * История реквизитов банка.
 */
public class BanksDetailsHistory extends ContentRef {

  @Override
  protected String getRefType() {
    return "banks_details_history";
  }
}
