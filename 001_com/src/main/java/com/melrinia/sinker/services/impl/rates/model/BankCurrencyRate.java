/*
 * Immutable cross rate of one currency pair, ready to return. Codes, nominals and the rate come
 * from a BankCrossRateInfo, and the display names come from the caller.
 */
package com.melrinia.sinker.services.impl.rates.model;

import com.melrinia.sinker.core.BankCrossRateInfo;

import java.math.BigDecimal;

/**
 * Банковский кросс-курс пары валют.
 */
public class BankCurrencyRate {
    /** ISO код исходной валюты */
    private final String currencyFrom;
    /** Наименование исходной валюты */
    private final String currencyFromName;
    /** ISO код валюты, в которую пересчитывается */
    private final String currencyTo;
    /** Наименование валюты, в которую пересчитывается */
    private final String currencyToName;
    /**
     * Copied unchanged from the cross-rate info, as is nominalTo.
     */
    private final int nominalFrom;
    private final int nominalTo;
    /** Курс */
    private final BigDecimal rate;

    /**
     * Only the codes, nominals and rate are read from info, so the names must be supplied
     * separately. A null info throws NullPointerException.
     */
    public BankCurrencyRate(BankCrossRateInfo info, String currencyFromName, String currencyToName) {
        this.currencyFrom = info.currencyFrom;
        this.currencyFromName = currencyFromName;
        this.currencyTo = info.currencyTo;
        this.currencyToName = currencyToName;
        this.nominalFrom = info.nominalFrom;
        this.nominalTo = info.nominalTo;
        this.rate = info.rate;
    }

    public String getCurrencyFrom() {
        return currencyFrom;
    }

    public String getCurrencyFromName() {
        return currencyFromName;
    }

    public String getCurrencyTo() {
        return currencyTo;
    }

    public String getCurrencyToName() {
        return currencyToName;
    }

    public int getNominalFrom() {
        return nominalFrom;
    }

    public int getNominalTo() {
        return nominalTo;
    }

    public BigDecimal getRate() {
        return rate;
    }
}
