/*
 * Content reference looked up in the "rcpt_charge_accounts" definition through its getRefType
 * override.
 */
package com.melrinia.sinker.core;

/**
 * Маски счетов получателей бюджетных платежей.
 */
public class RcptChargeAccountsInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "rcpt_charge_accounts";
  }
}
