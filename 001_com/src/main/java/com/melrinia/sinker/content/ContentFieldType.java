/*
 * Value types of content fields, chosen from a field's formatter name.
 */
package com.melrinia.sinker.content;

/**
 * Тип поля контента по его форматеру.
 */
public enum ContentFieldType {
    TFT_STRING, TFT_DATE, TFT_NUMBER, TFT_LONG, TFT_LIST;

    /**
     * Only "list" ignores case; null or any unknown name, including "Date" with a capital letter,
     * falls back to TFT_STRING, and "number" and "amount" both give TFT_NUMBER.
     */
    static ContentFieldType byFormater(String formater) {
        if ("date".equals(formater)) {
            return TFT_DATE;
        }
        if ("number".equals(formater) || "amount".equals(formater)) {
            return TFT_NUMBER;
        }
        // целые идентификаторы (Long), как их читают отчеты, например BUDGET_ID статей бюджетного списания
        if ("long".equals(formater)) {
            return TFT_LONG;
        }
        if ("list".equalsIgnoreCase(formater)) {
            return TFT_LIST;
        }
        return TFT_STRING;
    }
}
