/*
 * Currency-control stamp component that defaults nine fields, including OPER_KEY, to bank-data
 * expressions.
 */
package com.melrinia.ibank.print.components.currencymonitoringbankstamp;

import com.melrinia.ibank.print.components.FieldExpressionsComponent;

import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

/**
 * Штамп банка для документов валютного контроля.
 */
public class CurrencyMonitoringBankStampComponent extends FieldExpressionsComponent {
    private static final long serialVersionUID = 1L;

    public CurrencyMonitoringBankStampComponent() {
        // This order becomes the map order, and so the order in which expressions reach the
        // collector; attributes with these names replace the defaults.
        setBankDataExpressions("BANK_NAME", "BANK_BIC", "BANK_ACC", "STAMP_STATUS", "OPER_KEY", "STAMP_DATE",
                "OWNER_KEY_INF", "CHECK_SIGNS_RES", "KEY_2");
    }

    /**
     * Copy constructor looked up by reflection during compilation.
     */
    public CurrencyMonitoringBankStampComponent(CurrencyMonitoringBankStampComponent component, JRBaseObjectFactory factory) {
        super(component, factory);
    }
}
