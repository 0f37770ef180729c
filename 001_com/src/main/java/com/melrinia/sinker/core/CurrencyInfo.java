package com.melrinia.sinker.core;

/**
 * Справочник валют.
 */
public class CurrencyInfo extends VelnovioOrm {
  public String num_code;
  public String iso_code;
  public String name;
  public String nameV;
  public String nameR;
  public String nameP;
  public int decimals;
  public int zState;
}
