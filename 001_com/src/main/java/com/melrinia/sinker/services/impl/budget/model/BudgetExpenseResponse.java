/*
 * Wraps the expense rows, each a map of field name to text. The list given to the constructor is
 * the one getItems returns.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.List;
import java.util.Map;

/**
 * Бюджетные списания: по строке на статью расшифровки документа.
 */
public class BudgetExpenseResponse {
    private final List<? extends Map<String, String>> items;

    public BudgetExpenseResponse(List<? extends Map<String, String>> items) {
        this.items = items;
    }

    public List<? extends Map<String, String>> getItems() {
        return items;
    }
}
