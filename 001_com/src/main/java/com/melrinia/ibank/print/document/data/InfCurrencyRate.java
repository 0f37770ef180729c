/*
 * Immutable pair of a BigDecimal rate and its nominal, which is kept as a String; both are stored
 * exactly as passed to the constructor.
 */
package com.melrinia.ibank.print.document.data;

import java.math.BigDecimal;

public class InfCurrencyRate {

    private final BigDecimal cbrRate;
    private final String nominal;

    public InfCurrencyRate(BigDecimal cbrRate, String nominal) {
        this.cbrRate = cbrRate;
        this.nominal = nominal;
    }
    
    public BigDecimal getCbrRate() {
        return cbrRate;
    }

    public String getNominal() {
        return nominal;
    }
}
