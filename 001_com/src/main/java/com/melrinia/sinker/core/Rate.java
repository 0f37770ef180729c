package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Курс валюты ЦБ на дату.
 */
public class Rate extends VelnovioOrm {
  public String isoCode;
  public Date date;
  public BigDecimal cbr;
  public int nominal;
}
