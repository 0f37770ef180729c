/*
 * Persistent row of account accountId's balance on date; besides the BigDecimal amounts it holds
 * the z-prefixed fields as given.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Остаток по счету на дату.
 */
public class AccountSaldo extends VelnovioOrm {
  public int accountId;
  public Date date;
  public BigDecimal inSaldo;
  public BigDecimal outSaldo;
  public BigDecimal outSaldoN;
  public BigDecimal sCredit;
  public BigDecimal sCreditN;
  public BigDecimal sDebit;
  public BigDecimal sDebitN;
  public String zSignTs;
  public String zSign;
  public BigDecimal zKeyId;
  public String zzOwnerKeyInf;
}
