/*
 * Holds one currency rate row, copied once from a string map in which the keys "cbr_rate",
 * "nominal", "currency" and "name" fill the four fields. Only the rate is parsed into a
 * BigDecimal, and there are no setters.
 */
package com.melrinia.sinker.services.impl.rates.model;

import com.melrinia.sinker.util.NumberUtils;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Информация о курсе валюты
 */
public class CurrencyRate {
    /** Курс ЦБ */
    private final BigDecimal cbrRate;
    /** Номинал */
    private final String nominal;
    /** ISO код валюты. */
    private final String isoCode;
    /** Наименование валюты */
    private final String currencyName;

    /**
     * The nominal stays an unparsed string, and a missing key leaves its field null.
     */
    public CurrencyRate(Map<String, String> map) {
        this.cbrRate = NumberUtils.parseBigDecimal(map.get("cbr_rate"));
        this.nominal = map.get("nominal");
        this.isoCode = map.get("currency");
        this.currencyName = map.get("name");
    }

    public BigDecimal getCbrRate() {
        return cbrRate;
    }

    public String getNominal() {
        return nominal;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }
}
