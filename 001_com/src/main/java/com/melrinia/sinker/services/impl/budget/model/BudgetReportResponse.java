/*
 * Holds the budget report as an immutable pair: a header map of text values and a list of detail
 * rows, each a text map. Both are returned exactly as passed to the constructor.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.List;
import java.util.Map;

/**
 * Отчет об исполнении бюджета: заголовок (бюджет, период, сальдо) и строки статей.
 */
public class BudgetReportResponse {
    private final Map<String, String> header;
    private final List<? extends Map<String, String>> details;

    public BudgetReportResponse(Map<String, String> header, List<? extends Map<String, String>> details) {
        this.header = header;
        this.details = details;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public List<? extends Map<String, String>> getDetails() {
        return details;
    }
}
