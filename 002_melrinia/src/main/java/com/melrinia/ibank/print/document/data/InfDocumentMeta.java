/*
 * Declares string keys for date, number, card and recipient card fields, plus lookups that map
 * such a key to a document field name.
 */
package com.melrinia.ibank.print.document.data;

public interface InfDocumentMeta {
    String DM_DATE = "DATE";
    String DM_NUMBER = "NUMBER";
    String DM_CARD_NUMBER = "CARD_NUMBER";
    String DM_RCPT_CARD_NUMBER = "RCPT_CARD_NUMBER";

    public String getFieldNameByMeta(String meta);

    public boolean hasFieldNameByMeta(String meta);
}
