/*
 * Content reference whose definition is "ext_accounts", set by overriding getRefType rather than
 * by a @Ref annotation.
 */
package com.melrinia.sinker.core;

/**
 * Внешний счет клиента: [0] счет, [1] тип, [2] БИК, [3] валюта.
 */
public class ExtAccountsInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "ext_accounts";
  }
}
