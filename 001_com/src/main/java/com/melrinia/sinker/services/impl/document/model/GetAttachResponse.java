/*
 * An attachment read as a document: its type string and its field values as a string map. Both are
 * stored and returned as given.
 */
package com.melrinia.sinker.services.impl.document.model;

import java.util.Map;

/**
 * Вложение, разобранное как документ: тип (без "doc/") и поля.
 */
public class GetAttachResponse {
    private final String type;
    private final Map<String, String> content;

    public GetAttachResponse(String type, Map<String, String> content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getContent() {
        return content;
    }
}
