/*
 * Reference row of type "country" under the TUS_IBANK scheme, with codes and names; ibanISOCode
 * and ibanLength are both held as strings.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник стран.
 */
@Ref(type = "country", scheme = RefUpdateScheme.TUS_IBANK)
public class CountryInfo extends AbstractRef {
  public String code;
  public String name;
  public String ziso_code;
  public String name_latin;
  public String ibanISOCode;
  public String ibanLength;
}
