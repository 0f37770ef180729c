/*
 * Reference row "swift" under TUS_IBANK holding a bank's bic, name, city, address and
 * country_code, all as strings.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник SWIFT-кодов банков.
 */
@Ref(type = "swift", scheme = RefUpdateScheme.TUS_IBANK)
public class SWIFTInfo extends AbstractRef {
  public String bic;
  public String name;
  public String city;
  public String address;
  public String country_code;
}
