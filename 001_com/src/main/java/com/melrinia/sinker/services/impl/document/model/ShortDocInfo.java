/*
 * Holds a MessageFormat pattern and the field names used with it. Both are stored and returned as
 * given; the array is not copied, so edits through getFields change this object.
 */
package com.melrinia.sinker.services.impl.document.model;

/**
 * Краткое описание документа в списке: шаблон MessageFormat и поля для него.
 */
public class ShortDocInfo {
    private final String pattern;
    private final String[] fields;

    public ShortDocInfo(String pattern, String[] fields) {
        this.pattern = pattern;
        this.fields = fields;
    }

    public String getPattern() {
        return pattern;
    }

    public String[] getFields() {
        return fields;
    }
}
