/*
 * Content reference that reads its values against the "mailboxes" definition, through its
 * getRefType override.
 */
package com.melrinia.sinker.core;

/**
 * Почтовый ящик филиала.
 */
public class MailboxInfo extends ContentRef {

  @Override
  protected String getRefType() {
    return "mailboxes";
  }
}
