/*
 * Reference record stored as a case-insensitive sorted map of string values, so "inn" and "INN"
 * address the same field.
 */
package com.melrinia.imp.core.content;

import java.util.Map;
import java.util.TreeMap;

/**
 * Запись справочника или тезауруса. Имена полей не зависят от регистра.
 */
public class InfTopic extends TreeMap<String, String> {

    public InfTopic() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Copies a generic map, dropping entries with a null key and turning each non-null value into
     * its String.valueOf text, so an Integer 5 becomes "5"; null values stay null.
     */
    public InfTopic(Map<String, ?> values) {
        this();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey() != null) {
                put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
    }

    public String get(String key) {
        return super.get(key);
    }

    /**
     * Пустое значение считается отсутствующим.
     */
    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
