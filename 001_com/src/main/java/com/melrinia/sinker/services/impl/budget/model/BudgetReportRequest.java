/*
 * Carries the budget, its sections and the non-budget flag for a report request. The annotations
 * mark budgetId as required and sectionIds as non-empty and carry the messages for those cases.
 * includeNonBudget is false when not given.
 */
package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.List;

/**
 * Запрос отчета об исполнении бюджета за весь период бюджета.
 */
public class BudgetReportRequest {
    @NotNull(message = "Не задан бюджет")
    private Long budgetId;
    @NotEmpty(message = "Не заданы аналитические разрезы")
    private List<Long> sectionIds;
    private boolean includeNonBudget;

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
