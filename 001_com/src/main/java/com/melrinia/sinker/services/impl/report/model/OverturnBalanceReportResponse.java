/*
 * Carries an account turnover sheet in two parts that are built elsewhere. One header map holds
 * the period totals, and a list of per-day row maps holds the days, all values already as strings.
 * Both references are stored as given and returned unchanged.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;
import java.util.Map;

/**
 * Оборотно-сальдовая ведомость: итоги за период (header) и строки по дням (topics).
 */
public class OverturnBalanceReportResponse {
    private final Map<String, String> header;
    private final List<Map<String, String>> topics;

    public OverturnBalanceReportResponse(Map<String, String> header, List<Map<String, String>> topics) {
        this.header = header;
        this.topics = topics;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public List<Map<String, String>> getTopics() {
        return topics;
    }
}
