/*
 * Currency bank-stamp component whose expressions default to ten bank-data fields.
 */
package com.melrinia.ibank.print.components.corporatecurrencybankstamp;

import com.melrinia.ibank.print.components.FieldExpressionsComponent;

import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

/**
 * Штамп банка для валютных документов: наименование, БИК и корсчет банка, статус с датой,
 * владелец ключа, результат проверки ЭП, способ исполнения.
 */
public class CorporateCurrencyBankStampComponent extends FieldExpressionsComponent {
    private static final long serialVersionUID = 1L;

    public CorporateCurrencyBankStampComponent() {
        // Each field gets a bank-data expression in this order; an attribute with the same name
        // later replaces the expression but keeps its place.
        setBankDataExpressions("BANK_NAME", "BANK_BIC", "BANK_ACC", "STAMP_DATE", "STAMP_STATUS",
                "STAMP_CUSTOM_STATUS", "OWNER_KEY_INF", "CHECK_SIGNS_RES", "KEY_2", "EXECUTION_TYPE");
    }

    /**
     * Copy constructor required by the reflective compile step; it copies the source map rather
     * than setting these defaults again.
     */
    public CorporateCurrencyBankStampComponent(CorporateCurrencyBankStampComponent component, JRBaseObjectFactory factory) {
        super(component, factory);
    }
}
