/*
 * Reference row "currency_rates" under TUS_IBANK: an ISO code, a date, the cbr rate as a
 * BigDecimal and an int nominal.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Курс валюты ЦБ на дату (справочник currency_rates).
 */
@Ref(type = "currency_rates", scheme = RefUpdateScheme.TUS_IBANK)
public class Rate extends AbstractRef {
  public String isoCode;
  public Date date;
  public BigDecimal cbr;
  public int nominal;
}
