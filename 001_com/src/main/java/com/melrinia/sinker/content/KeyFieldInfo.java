/*
 * Holds the three names that locate a reference-book row's key: the class field, the content field
 * and the identifier name in the content. isContentField tells whether the key is kept in the
 * content, which holds exactly when a content field name was given.
 */
package com.melrinia.sinker.content;

/**
 * Ключ записи справочника: поле класса, поле контента (если ключ хранится в контенте) и имя
 * идентификатора в контенте.
 */
public class KeyFieldInfo {

    private final String classFieldName;
    private final String contentFieldName;
    private final String contentIdName;

    public KeyFieldInfo(String classFieldName, String contentFieldName, String contentIdName) {
        this.classFieldName = classFieldName;
        this.contentFieldName = contentFieldName;
        this.contentIdName = contentIdName;
    }

    public String getClassFieldName() {
        return classFieldName;
    }

    public String getContentFieldName() {
        return contentFieldName;
    }

    public String getContentIdName() {
        return contentIdName;
    }

    public boolean isContentField() {
        return contentFieldName != null;
    }
}
