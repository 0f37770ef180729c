/*
 * Request for budget write-offs of one budget item. Budget and item code are required, while the
 * section, operation type and period bounds may be null.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Date;

/**
 * Запрос операций (бюджетных списаний) по статье бюджета за период.
 */
public class BudgetItemOperationsReportRequest {
    /**
     * Null leaves the start of the period open; the same applies to endDate.
     */
    private Date beginDate;
    private Date endDate;
    @NotNull(message = "Не задан бюджет")
    private Long budgetId;
    @NotNull(message = "Не задан код статьи бюджета")
    private String budgetCode;
    /**
     * Optional section filter, passed to the loader unchanged.
     */
    private Long sectionId;
    /**
     * Optional filter. Surrounding blanks are trimmed before the loader receives it.
     */
    private String operType;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public String getOperType() {
        return operType;
    }
}
