/*
 * Request for a cash-flow or payment-calendar report. The budget and a non-empty list of section
 * ids are required, while the period dates may be null.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Date;
import java.util.List;

/**
 * Запрос отчета ДДС или платежного календаря. Даты периода необязательны (по умолчанию - границы
 * бюджета).
 */
public class CashFlowReportRequest {
    private Date beginDate;
    private Date endDate;
    @NotNull(message = "Не задан бюджет")
    private Long budgetId;
    /**
     * Turned into an array for the loader, so validation must reject a null list first.
     */
    @NotEmpty(message = "Не заданы аналитические разрезы")
    private List<Long> sectionIds;
    /**
     * Sent to the loader as "1" when true and "0" when false; the default is false.
     */
    private boolean includeNonBudget;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public List<Long> getSectionIds() {
        return sectionIds;
    }

    public boolean isIncludeNonBudget() {
        return includeNonBudget;
    }
}
