/*
 * Content-backed reference row whose type name is "branches".
 */
package com.melrinia.sinker.core;

/**
 * Подразделение банка.
 */
public class BranchInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "branches";
  }
}
