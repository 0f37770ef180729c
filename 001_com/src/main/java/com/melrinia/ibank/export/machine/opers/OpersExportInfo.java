/*
 * Mutable parameter holder for one account's operations export: organization and account ids, an
 * external flag, the date range, an optional extended filter, a column sort state and an operation
 * hash. Every value arrives through a setter, and unset fields stay 0, false or null. The class
 * declares no equals or hashCode, so a map keyed by it matches only the same instance.
 */
package com.melrinia.ibank.export.machine.opers;

import java.util.Date;
import java.util.Map;

/**
 * Параметры выгрузки операций одного счета. Используется как ключ карт результатов, поэтому
 * равенство - по ссылке.
 */
public class OpersExportInfo {

    /**
     * Поля расширенного фильтра; имена констант - ключи фильтра ExtractLoader.
     */
    public enum ExtendedFilterField {
        CORR_NAME,
        CORR_BANK_BIC,
        CORR_ACC,
        CORR_INN,
        AMOUNT_FROM,
        AMOUNT_TO,
        DOC_NUM,
        CHARGE_KBK,
        OPER_DETAILS,
        OPER_TYPE,
        EF_NAME,
        EF_VALUE,
        EF_OPERAND
    }

    /**
     * Zero until set. _1COpersExporter and CsvOpersExporter pass it to their helpers to look up
     * the organization's name and details.
     */
    private long organizationId;
    private long accountId;
    private boolean external;
    private Date startDate;
    private Date endDate;
    /**
     * Null until setExtendedFilter is called.
     */
    private Map<ExtendedFilterField, String> extendedFilter;
    private String columnSortState;
    private String operationHash;

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<ExtendedFilterField, String> getExtendedFilter() {
        return extendedFilter;
    }

    public void setExtendedFilter(Map<ExtendedFilterField, String> extendedFilter) {
        this.extendedFilter = extendedFilter;
    }

    public String getColumnSortState() {
        return columnSortState;
    }

    public void setColumnSortState(String columnSortState) {
        this.columnSortState = columnSortState;
    }

    public String getOperationHash() {
        return operationHash;
    }

    public void setOperationHash(String operationHash) {
        this.operationHash = operationHash;
    }
}
