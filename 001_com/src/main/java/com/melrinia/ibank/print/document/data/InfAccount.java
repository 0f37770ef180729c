/*
 * Mutable account bean read for printing; until setters run, strings stay null, type stays 0 and
 * external stays false.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Счет для печати выписки и документов по операциям.
 */
public class InfAccount {
    private String account;
    private String bankBic;
    private String comments;
    /**
     * Numeric type code; its values are not checked here.
     */
    private int type;
    private String currency;
    /**
     * Backs isExternal and defaults to false.
     */
    private boolean external;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBankBic() {
        return bankBic;
    }

    public void setBankBic(String bankBic) {
        this.bankBic = bankBic;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Буквенный код валюты счета, например "RUB".
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Счет в стороннем банке (внешний).
     */
    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }
}
