/*
 * Builds the bank currency rate print form. The constructor wraps the client id, branch id and
 * date in a print element. getListElements then passes those same three values to the export
 * service to fetch the rate rows, one map per row.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.AbstractListPrintContainer;
import com.melrinia.ibank.print.document.IExportService;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Контейнер печатной формы курсов валют банка.
 */
public class BankCurrencyRatePrintContainer extends AbstractListPrintContainer<Map<String, Object>, Map<String, Object>, BankCurrencyRatePrintElement> {


    public BankCurrencyRatePrintContainer(long clientId, long branchId, Date date) {
        super(new BankCurrencyRatePrintElement(clientId, branchId, date));
    }

    @Override
    public List<Map<String, Object>> getListElements(IExportService exportService, BankCurrencyRatePrintElement printElement) {
        return exportService.getBankCurrencyRates(printElement.getClientId(), printElement.getBranchId(), printElement.getDate());
    }
}
