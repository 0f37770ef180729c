/*
 * Immutable write-off report: totals in the header and one map per operation.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;
import java.util.Map;

/**
 * Бюджетные списания по статье: итоги (header) и строки.
 */
public class BudgetItemOperationsReportResponse {
    private final Map<String, String> header;
    private final List<? extends Map<String, String>> operations;

    /**
     * Both references are kept as given, and the rows list may be of any Map subtype.
     */
    public BudgetItemOperationsReportResponse(Map<String, String> header, List<? extends Map<String, String>> operations) {
        this.header = header;
        this.operations = operations;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public List<? extends Map<String, String>> getOperations() {
        return operations;
    }
}
