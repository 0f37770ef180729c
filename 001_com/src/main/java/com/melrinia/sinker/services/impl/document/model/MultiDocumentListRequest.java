/*
 * Request for a list that spans several document types, with optional status and query filters.
 * Unlike DocumentListRequest, statuses has no default and is null when absent.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.core.document.Status;

import java.util.List;

/**
 * Запрос списка документов нескольких типов (типы без "doc/").
 */
public class MultiDocumentListRequest {
    private List<String> docTypes;
    private List<Status> statuses;
    private String query;

    public List<String> getDocTypes() {
        return docTypes;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public String getQuery() {
        return query;
    }
}
