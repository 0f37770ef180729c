/*
 * Holds the fixed query parameters of the bank currency rate form: client id, branch id and rate
 * date, all set once in the constructor and read back through getters.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.IPrintListElement;

import java.util.Date;

/**
 * Данные печатной формы курсов валют банка.
 */
public class BankCurrencyRatePrintElement implements IPrintListElement {

    private final long clientId;
    private final long branchId;
    private final Date date;

    public BankCurrencyRatePrintElement(long clientId, long branchId, Date date) {
        this.clientId = clientId;
        this.branchId = branchId;
        this.date = date;
    }

    @Override
    public String getFormId() {
        // Constant form id that does not depend on the stored parameters.
        return "bank_currency_rates";
    }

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
