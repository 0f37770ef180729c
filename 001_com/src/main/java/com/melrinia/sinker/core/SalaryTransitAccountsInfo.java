/*
 * Content reference whose getRefType override returns "ref/salary_transit_accounts". That override
 * is the type actually used, not the @Ref type, because only ContentRef's own getRefType reads the
 * annotation.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Транзитный счет зарплатного проекта.
 */
@Ref(type = "salary_transit_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryTransitAccountsInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "ref/salary_transit_accounts";
  }
}
