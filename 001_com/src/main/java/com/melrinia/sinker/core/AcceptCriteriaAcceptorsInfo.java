/*
 * Content-backed reference row of type "accept_criteria_acceptors", with a criteriaId of its own.
 */
package com.melrinia.sinker.core;

/**
 * Акцептант по критерию акцепта.
 */
public class AcceptCriteriaAcceptorsInfo extends ContentRef {
  public long criteriaId;

  @Override
  protected String getRefType() {
    return "accept_criteria_acceptors";
  }
}
