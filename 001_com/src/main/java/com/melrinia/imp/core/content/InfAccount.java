/*
 * Immutable client account record holding the number, BIC, currency, type code and comments,
 * stored as given. InfAccountFilter.matches tests records of this kind.
 */
package com.melrinia.imp.core.content;

/**
 * Счет клиента.
 */
public class InfAccount {

    private final String account;
    private final String bic;
    private final String currency;
    /**
     * InfAccountFilter compares this type code numerically against its type list.
     */
    private final int type;
    private final String comments;

    public InfAccount(String account, String bic, String currency, int type, String comments) {
        this.account = account;
        this.bic = bic;
        this.currency = currency;
        this.type = type;
        this.comments = comments;
    }

    public String getAccount() {
        return account;
    }

    public String getBic() {
        return bic;
    }

    public String getCurrency() {
        return currency;
    }

    public int getType() {
        return type;
    }

    public String getComments() {
        return comments;
    }
}
