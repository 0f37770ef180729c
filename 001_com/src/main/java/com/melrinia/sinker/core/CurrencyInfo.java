/*
 * Reference row of type "currency" under TUS_IBANK: numeric and ISO codes, name, the forms nameV,
 * nameR and nameP, an int decimals and zState.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник валют.
 */
@Ref(type = "currency", scheme = RefUpdateScheme.TUS_IBANK)
public class CurrencyInfo extends AbstractRef {
  public String num_code;
  public String iso_code;
  public String name;
  public String nameV;
  public String nameR;
  public String nameP;
  public int decimals;
  public int zState;
}
