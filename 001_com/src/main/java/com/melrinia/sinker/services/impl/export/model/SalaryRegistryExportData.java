/*
 * Parsed data of a salary project register export: the document type plus a selection by status,
 * id and period. This is the same selection shape as PaymentListExportData, without its title,
 * sort fields or date-filter flag. Statuses stay strings, and any field may be null when absent.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;
import java.util.List;

/**
 * Данные экспорта реестра документов зарплатного проекта: тип документов и отбор (статусы,
 * идентификаторы, период).
 */
public class SalaryRegistryExportData {
    private String docType;
    private List<String> statuses;
    private List<Long> docIds;
    private Date beginDate;
    private Date endDate;

    public String getDocType() {
        return docType;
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
}
