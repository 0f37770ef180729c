/*
 * Immutable budget report: a header map and one map per budget item.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;
import java.util.Map;

/**
 * Отчет по статьям бюджета: заголовок (бюджет, период, сальдо) и строки статей.
 */
public class CashFlowReportResponse {
    private final Map<String, String> header;
    private final List<? extends Map<String, String>> details;

    /**
     * Both references are kept as given; details is not copied.
     */
    public CashFlowReportResponse(Map<String, String> header, List<? extends Map<String, String>> details) {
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
