/*
 * Immutable holder of the bank details used by print forms: BIC, name, English and short names,
 * the billCorr value and the SWIFT code.
 */
package com.melrinia.ibank.print.document.data;

public class InfBank {
    private final String bic;
    private final String name;
    private final String engName;
    private final String shortName;
    private final String billCorr;
    private final String swift;

    /**
     * Every shorter constructor delegates to the six-argument one, and any value it does not take
     * is stored as null.
     */
    public InfBank(String bic, String name) {
        this(bic, name, null, null, null);
    }

    /**
     * Here the third argument is billCorr, not engName; engName and shortName stay null.
     */
    public InfBank(String bic, String name, String billCorr) {
        this(bic, name, null, null, billCorr);
    }

    public InfBank(String bic, String name, String engName, String shortName) {
        this(bic, name, engName, shortName, null, null);
    }

    public InfBank(String bic, String name, String engName, String shortName, String billCorr) {
        this(bic, name, engName, shortName, billCorr, null);
    }

    /**
     * Values are stored as given with no checks, so any field may be null.
     */
    public InfBank(String bic, String name, String engName, String shortName, String billCorr, String swift) {
        this.bic = bic;
        this.name = name;
        this.engName = engName;
        this.shortName = shortName;
        this.billCorr = billCorr;
        this.swift = swift;
    }

    public String getBic() {
        return bic;
    }

    public String getName() {
        return name;
    }

    public String getEngName() {
        return engName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getBillCorr() {
        return billCorr;
    }

    public String getSwift() {
        return swift;
    }
}
