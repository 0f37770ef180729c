/*
 * Wraps the limit-type acceptance criteria returned by the limits report loader.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.accept_criterion.Criterion;

import java.util.List;

/**
 * Отчет по ограничениям (лимитам) платежей: критерии акцепта вида "лимит".
 */
public class AcceptLimitReportResponse {
    private final List<Criterion> topics;

    /**
     * The list reference is kept as given.
     */
    public AcceptLimitReportResponse(List<Criterion> topics) {
        this.topics = topics;
    }

    public List<Criterion> getTopics() {
        return topics;
    }
}
