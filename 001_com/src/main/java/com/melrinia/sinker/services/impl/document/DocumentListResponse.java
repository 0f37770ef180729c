/*
 * Holds the rows of a document list, one map per document. The list is final and created empty, so
 * callers fill it through the getter rather than replace it.
 */
package com.melrinia.sinker.services.impl.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Список документов: по записи на документ.
 */
public class DocumentListResponse {
    private final List<Map<String, Object>> documentList = new ArrayList<>();

    public List<Map<String, Object>> getDocumentList() {
        return documentList;
    }
}
