/*
 * Parsed data of a payment order register export: a title, the statuses, ids and period that
 * select documents, a date-filter flag and the sort fields. Statuses are plain strings here, not
 * Status values.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;
import java.util.List;

/**
 * Данные экспорта реестра платежных поручений: заголовок, отбор документов (статусы,
 * идентификаторы, период) и сортировка.
 */
public class PaymentListExportData {
    private String title;
    private List<String> statuses;
    private List<Long> docIds;
    private Date beginDate;
    private Date endDate;
    /**
     * Primitive, so it reads false when absent.
     */
    private boolean filteredByExecuteDate;
    private String[] sortedFields;

    public String getTitle() {
        return title;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public List<Long> getDocIds() {
        return docIds;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isFilteredByExecuteDate() {
        return filteredByExecuteDate;
    }

    /**
     * Returns the stored array itself, so edits through this getter change this object.
     */
    public String[] getSortedFields() {
        return sortedFields;
    }
}
