/*
 * Immutable exchange-rate value set once by the constructor. It only carries the figures and
 * converts nothing itself, so any arithmetic on rate and the two nominals is left to callers.
 */
package com.melrinia.imp.core.content;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Курс: nominalTo единиц currTo за nominalFrom единиц currFrom по курсу rate.
 */
public class InfRate {

    private final Date date;
    private final BigDecimal rate;
    private final String currFrom;
    private final String currTo;
    /**
     * Nominals are plain ints with no range check here, so a zero or negative nominal is stored as
     * is.
     */
    private final int nominalFrom;
    private final int nominalTo;

    public InfRate(Date date, BigDecimal rate, String currFrom, String currTo, int nominalFrom, int nominalTo) {
        this.date = date;
        this.rate = rate;
        this.currFrom = currFrom;
        this.currTo = currTo;
        this.nominalFrom = nominalFrom;
        this.nominalTo = nominalTo;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public String getCurrFrom() {
        return currFrom;
    }

    public String getCurrTo() {
        return currTo;
    }

    public int getNominalFrom() {
        return nominalFrom;
    }

    public int getNominalTo() {
        return nominalTo;
    }
}
