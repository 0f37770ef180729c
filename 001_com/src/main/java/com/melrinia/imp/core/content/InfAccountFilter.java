/*
 * Mutable filter built with chained setters that each return this. matches tests an account
 * against every condition that has been set, with the account's state passed in separately. An
 * empty string counts as unset, just like null. clientId is stored and exposed but is not checked
 * by matches.
 */
package com.melrinia.imp.core.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Фильтр счетов. Незаданное условие не проверяется; тип -1 означает любой тип.
 */
public class InfAccountFilter {

    private String account;
    private String bic;
    private String currency;
    private Long clientId;
    private final List<Integer> types = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();

    public InfAccountFilter setAccount(String account) {
        this.account = account;
        return this;
    }

    public InfAccountFilter setBic(String bic) {
        this.bic = bic;
        return this;
    }

    public InfAccountFilter setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public InfAccountFilter setClientId(Long clientId) {
        this.clientId = clientId;
        return this;
    }

    public InfAccountFilter addType(int type) {
        types.add(type);
        return this;
    }

    public InfAccountFilter addState(int state) {
        states.add(state);
        return this;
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

    public Long getClientId() {
        return clientId;
    }

    public List<Integer> getTypes() {
        // The live list is returned, so adding to it changes the filter.
        return types;
    }

    public List<Integer> getStates() {
        return states;
    }

    public boolean matches(InfAccount acc, int state) {
        // Account and BIC must match exactly, while the currency match ignores case. For example,
        // currency "usd" matches an account in "USD".
        return (isEmpty(account) || account.equals(acc.getAccount()))
                && (isEmpty(bic) || bic.equals(acc.getBic()))
                && (isEmpty(currency) || currency.equalsIgnoreCase(acc.getCurrency()))
                && (types.isEmpty() || types.contains(-1) || types.contains(acc.getType()))
                && (states.isEmpty() || states.contains(state));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
