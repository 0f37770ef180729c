/*
 * Immutable field name and string value; LetterUserContentPreparer uses it to pick both the key
 * and the value it writes.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Имя поля и его значение.
 */
public class InfFieldPair {
    private final String fieldName;
    private final String value;

    public InfFieldPair(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}
