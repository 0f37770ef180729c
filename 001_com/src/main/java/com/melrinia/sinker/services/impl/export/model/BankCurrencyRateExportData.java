/*
 * Parsed data of a bank currency rate export. The client and branch ids are primitives, so absent
 * values read 0, and the date is null when absent.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;

/**
 * Данные экспорта банковских курсов валют: клиент, подразделение банка и дата курсов.
 */
public class BankCurrencyRateExportData {
    private long clientId;
    private long branchId;
    private Date date;

    public long getClientId() {
        return clientId;
    }

    public long getBranchId() {
        return branchId;
    }

    public Date getDate() {
        return date;
    }
}
