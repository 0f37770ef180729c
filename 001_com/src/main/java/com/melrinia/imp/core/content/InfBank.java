/*
 * Plain mutable holder that pairs a bank's name with its correspondent account; both strings stay
 * null until their setters are called, and nothing checks their content.
 */
package com.melrinia.imp.core.content;

/**
 * Наименование и корреспондентский счет банка.
 */
public class InfBank {

    private String name;
    private String account;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
