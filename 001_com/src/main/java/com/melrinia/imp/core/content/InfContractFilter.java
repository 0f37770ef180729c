/*
 * Search criteria for a contract: the number and conclusion date are fixed when the object is
 * built, while the recipient INN and KPP are optional refinements set afterwards and stay null
 * until then.
 */
package com.melrinia.imp.core.content;

import java.util.Date;

/**
 * Условия поиска договора.
 */
public class InfContractFilter {

    /**
     * Final and set only by the constructor, so a filter always carries the same number and date;
     * the Date object is kept as passed in.
     */
    private final String contractNumber;
    private final Date concludeDate;
    private String rcptInn;
    private String rcptKpp;

    public InfContractFilter(String contractNumber, Date concludeDate) {
        this.contractNumber = contractNumber;
        this.concludeDate = concludeDate;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public Date getConcludeDate() {
        return concludeDate;
    }

    public String getRcptInn() {
        return rcptInn;
    }

    public void setRcptInn(String rcptInn) {
        this.rcptInn = rcptInn;
    }

    public String getRcptKpp() {
        return rcptKpp;
    }

    public void setRcptKpp(String rcptKpp) {
        this.rcptKpp = rcptKpp;
    }
}
