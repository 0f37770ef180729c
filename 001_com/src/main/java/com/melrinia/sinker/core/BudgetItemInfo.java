/*
 * Content-backed reference row of type "budget_item" that can be ordered by its LEFT_KEY content
 * value.
 */
package com.melrinia.sinker.core;

/**
 * Статья бюджета: [0] бюджет, [1] код, [3] лимит, [12] левый и [13] правый ключи дерева, [14] разрез.
 */
public class BudgetItemInfo extends ContentRef {
  @Override
  protected String getRefType() {
    return "budget_item";
  }

  /**
   * By the left key of the tree, so parents come before their children.
   */
  public int compareTo(BudgetItemInfo o) {
    // Rows sort by LEFT_KEY ascending, e.g. 3 before 7; a row without LEFT_KEY sorts first, and
    // two such rows compare equal.
    Long l1 = toLong(getValue("LEFT_KEY"));
    Long l2 = toLong(o.getValue("LEFT_KEY"));
    if (l1 == null || l2 == null)
      return l1 == l2 ? 0 : (l1 == null ? -1 : 1);
    return l1.compareTo(l2);
  }

  private static Long toLong(Object v) {
    if (v == null)
      return null;
    // Numbers are truncated to long; text is parsed, so "12" gives 12 and non-numeric text throws
    // NumberFormatException.
    return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
  }
}
