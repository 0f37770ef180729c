package com.melrinia.sinker.core;

/**
 * Справочник стран.
 */
public class CountryInfo extends VelnovioOrm {
  public String code;
  public String name;
  public String ziso_code;
  public String name_latin;
  public String ibanISOCode;
  public String ibanLength;
}
