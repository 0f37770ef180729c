/*
 * Holds one notifications report as a list of row maps from column name to value; the constructor
 * stores the list reference and the getter returns that same reference.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;
import java.util.Map;

/**
 * Отправленные уведомления за период по каналу.
 */
public class NotificationsReportResponse {
    private final List<Map<String, Object>> topics;

    public NotificationsReportResponse(List<Map<String, Object>> topics) {
        this.topics = topics;
    }

    public List<Map<String, Object>> getTopics() {
        return topics;
    }
}
