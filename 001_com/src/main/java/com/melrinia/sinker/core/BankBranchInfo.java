package com.melrinia.sinker.core;

/**
 * Филиал банка.
 */
public class BankBranchInfo extends VelnovioOrm {
  public long branchId;
  public String bik;
  public String name;
  public String engName;
  public String shortName;
}
