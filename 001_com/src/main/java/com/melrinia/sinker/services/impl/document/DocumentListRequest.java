/*
 * Filter for a document list, holding the period, query, filter id, statuses and requested
 * columns. Statuses start as an empty list, while fields has no default and stays null when not
 * given.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.core.document.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Фильтр списка документов: период (по дате документа), запрос, фильтр, состояния и поля.
 */
public class DocumentListRequest {
    private String query;
    private Date bdate;
    private Date edate;
    private String filterId;
    private List<Status> statuses = new ArrayList<>();
    private List<FieldInfoRequest> fields;

    public DocumentListRequest() {
    }

    /**
     * Package-private shortcut for callers that need only a query and statuses. A null statuses
     * argument keeps the empty default, so this path never yields null statuses. The dates, filter
     * id and fields stay null.
     */
    DocumentListRequest(String query, List<Status> statuses) {
        this.query = query;
        if (statuses != null) {
            this.statuses = statuses;
        }
    }

    public String getQuery() {
        return query;
    }

    public Date getBdate() {
        return bdate;
    }

    public Date getEdate() {
        return edate;
    }

    public String getFilterId() {
        return filterId;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public List<FieldInfoRequest> getFields() {
        return fields;
    }
}
