/*
 * One metadata entry: when fieldName is set it refers to a document field and
 * TypedContent.getMetaValue ignores value; otherwise value is the constant.
 */
package com.melrinia.sinker.content;

/**
 * Поле секции метаданных: ссылка на поле документа (fieldName) или постоянное значение (value).
 */
public class MetaSectionField {

    private final String name;
    private final String fieldName;
    private final String value;

    public MetaSectionField(String name, String fieldName, String value) {
        this.name = name;
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean isFieldName() {
        return fieldName != null;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}
