/*
 * Request for a contract execution report; contractId must be non-null.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.services.rest.validation.NotNull;

/**
 * Запрос отчета по исполнению договора.
 */
public class ContractReportRequest {
    @NotNull(message = "Не задан идентификатор договора")
    private Long contractId;

    public Long getContractId() {
        return contractId;
    }
}
