package com.melrinia.sinker.core;

/**
 * Справочник SWIFT-кодов банков.
 */
public class SWIFTInfo extends VelnovioOrm {
  public String bic;
  public String name;
  public String city;
  public String address;
  public String country_code;
}
