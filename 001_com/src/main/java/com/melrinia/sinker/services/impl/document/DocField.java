/*
 * A list column as an immutable pair of a field number and a column name.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.content.ContentField;

/**
 * Колонка списка документов: номер поля и имя колонки.
 */
public class DocField {
    private final int id;
    private final String alias;

    /**
     * Takes the column number from the field's id and the column name from the field's name, so
     * the column is named after the field.
     */
    public DocField(ContentField field) {
        this(field.getId(), field.getName());
    }

    public DocField(int id, String alias) {
        this.id = id;
        this.alias = alias;
    }

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }
}
