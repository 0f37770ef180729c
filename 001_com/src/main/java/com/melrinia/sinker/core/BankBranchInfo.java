/*
 * Row of the bank_branches reference book, declared by @Ref with update scheme TUS_IBANK; adds a
 * branch id, bik and names to AbstractRef.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Филиал банка.
 */
@Ref(type = "bank_branches", scheme = RefUpdateScheme.TUS_IBANK)
public class BankBranchInfo extends AbstractRef {
  public long branchId;
  public String bik;
  public String name;
  public String engName;
  public String shortName;
}
