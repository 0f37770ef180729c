/*
 * Stored bank row with bic, name and branchId, all held as strings.
 */
package com.melrinia.sinker.core;

/**
 * Банк (филиал), обслуживающий клиента: БИК, наименование, идентификатор филиала.
 */
public class iBankBIC extends VelnovioOrm {
  public String bic;
  public String name;
  public String branchId;
}
