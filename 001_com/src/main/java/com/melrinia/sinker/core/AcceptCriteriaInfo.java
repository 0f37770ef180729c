/*
 * Content-backed reference row of type "accept_criteria", with its own docId.
 */
package com.melrinia.sinker.core;

/**
 * Критерий акцепта документа.
 */
public class AcceptCriteriaInfo extends ContentRef {
  public long docId;

  @Override
  protected String getRefType() {
    return "accept_criteria";
  }
}
