/*
 * Immutable contract report: the contract header and one map per payment.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;
import java.util.Map;

/**
 * Исполнение договора: договор (header) и платежи по нему.
 */
public class ContractReportResponse {
    private final Map<String, String> header;
    private final List<? extends Map<String, String>> payments;

    /**
     * Both references are kept as given; payments is not copied.
     */
    public ContractReportResponse(Map<String, String> header, List<? extends Map<String, String>> payments) {
        this.header = header;
        this.payments = payments;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public List<? extends Map<String, String>> getPayments() {
        return payments;
    }
}
