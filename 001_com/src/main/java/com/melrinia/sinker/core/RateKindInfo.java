/*
 * Reference row "rate_kind" under TUS_IBANK linking a rate_kind to a doc_type; special_rate is
 * kept as a string, not a boolean.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Справочник видов курса: специальный ли курс банка для типа документа.
 */
@Ref(type = "rate_kind", scheme = RefUpdateScheme.TUS_IBANK)
public class RateKindInfo extends AbstractRef {
  public String rate_kind;
  public String doc_type;
  public String special_rate;
}
