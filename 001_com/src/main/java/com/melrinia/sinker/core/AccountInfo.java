/*
 * Holds one account's data as public fields on the VelnovioOrm base, with constants for its type
 * and a semicolon-separated toString.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class AccountInfo extends VelnovioOrm {
  public int id;
  public String account;
  public String bic;
  public String currency;
  public Date openDate;
  public BigDecimal openSaldo;
  public BigDecimal openSaldoN;
  public BigDecimal zfreeBalance;
  public Date zzfreeBalanceDate;
  public Date zzzlastClosedOperDate;
  public Date zzzzClosingDate;
  public String zzzzzComments;
  /**
   * New instances are passive (0) until set to TYPE_ACTIVE (1).
   */
  public int type = TYPE_PASSIVE;

  public static final int TYPE_PASSIVE = 0;
  public static final int TYPE_ACTIVE = 1;

  @Override
  public String toString() {
    // Prints every field except type as name=value joined by ";", with null values printed as
    // "null", e.g. "id=5;account=null;...".
    StringBuilder sb = new StringBuilder();
    sb.append("id=").append(id);
    sb.append(";account=").append(account);
    sb.append(";bic=").append(bic);
    sb.append(";currency=").append(currency);
    sb.append(";openDate=").append(openDate);
    sb.append(";openSaldo=").append(openSaldo);
    sb.append(";openSaldoN=").append(openSaldoN);
    sb.append(";zfreeBalance=").append(zfreeBalance);
    sb.append(";zzfreeBalanceDate=").append(zzfreeBalanceDate);
    sb.append(";zzzlastClosedOperDate=").append(zzzlastClosedOperDate);
    sb.append(";zzzzClosingDate=").append(zzzzClosingDate);
    sb.append(";zzzzzComments=").append(zzzzzComments);

    return sb.toString();
  }
}
