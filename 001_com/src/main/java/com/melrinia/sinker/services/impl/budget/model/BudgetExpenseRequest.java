/*
 * Holds the expense selection criteria, with getters only. No constructor or setter appears here,
 * so every field is null until filled from outside this class.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.Date;
import java.util.List;

/**
 * Отбор бюджетных списаний: бюджет и статья (код, разрез), статусы документов (коды; без них -
 * все, кроме удаленных), счета с БИК (попарно), период и тип операции.
 */
public class BudgetExpenseRequest {
    private Long budgetId;
    private String code;
    private List<Integer> statuses;
    /**
     * Read together with filterBics by position: the account at index i goes with the BIC at index
     * i.
     */
    private List<String> filterAccounts;
    private List<String> filterBics;
    /**
     * Bounds of the period; either may be null when no value was supplied.
     */
    private Date reportBeginDate;
    private Date reportEndDate;
    private Long sectionId;
    private String budgetExpenseType;

    public Long getBudgetId() {
        return budgetId;
    }

    public String getCode() {
        return code;
    }

    public List<Integer> getStatuses() {
        return statuses;
    }

    public List<String> getFilterAccounts() {
        return filterAccounts;
    }

    public List<String> getFilterBics() {
        return filterBics;
    }

    public Date getReportBeginDate() {
        return reportBeginDate;
    }

    public Date getReportEndDate() {
        return reportEndDate;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public String getBudgetExpenseType() {
        return budgetExpenseType;
    }
}
