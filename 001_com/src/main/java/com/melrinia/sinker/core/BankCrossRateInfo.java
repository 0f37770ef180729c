/*
 * Holds a currency cross rate for a branch and client category, and exposes it as a map keyed by
 * field name and as a semicolon-separated string.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Кросс-курсы валют для филиалов/клиент. категорий
 */
public class BankCrossRateInfo extends VelnovioOrm {

  public long branchId;
  public long clientCategoryId;
  public Date rateDate;
  public BigDecimal rate;
  public String currencyFrom;
  public String currencyTo;
  public int nominalFrom;
  public int nominalTo;

  public Map<String, Object> toMap() {
    // Keys equal the field names and primitive fields are boxed to Long or Integer, so a renamed
    // field needs its key changed for callers that look values up by name.
    Map map = new HashMap();
    map.put("branchId", branchId);
    map.put("clientCategoryId", clientCategoryId);
    map.put("rateDate", rateDate);
    map.put("rate", rate);
    map.put("currencyFrom", currencyFrom);
    map.put("currencyTo", currencyTo);
    map.put("nominalFrom", nominalFrom);
    map.put("nominalTo", nominalTo);
    return map;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Produces name=value pairs joined by ";", e.g.
    // "branchId=1;clientCategoryId=2;...;nominalTo=1".
    sb.append("branchId").append("=").append(branchId);
    sb.append(";").append("clientCategoryId").append("=").append(clientCategoryId);
    sb.append(";").append("rateDate").append("=").append(rateDate);
    sb.append(";").append("rate").append("=").append(rate);
    sb.append(";").append("currencyFrom").append("=").append(currencyFrom);
    sb.append(";").append("currencyTo").append("=").append(currencyTo);
    sb.append(";").append("nominalFrom").append("=").append(nominalFrom);
    sb.append(";").append("nominalTo").append("=").append(nominalTo);    
    return sb.toString();
  }
}
