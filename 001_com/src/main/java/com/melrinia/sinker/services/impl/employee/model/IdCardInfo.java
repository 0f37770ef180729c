/*
 * Immutable holder for one identity document, filled by EmployeeServiceHelper either from the
 * employee record or from a key record and read through getters. Every field is final and set once
 * in the constructor, which checks nothing, so any field may be null. The Date passed in is stored
 * as given and returned by getCardIssueDate.
 */
package com.melrinia.sinker.services.impl.employee.model;

import java.util.Date;

public class IdCardInfo {

    private final String cardType;

    private final String cardOther;

    private final String cardSerial;

    private final String cardNumber;

    private final Date cardIssueDate;

    private final String cardIssuer;

    private final String subdivisionCode;

    /**
     * Both call sites pass the arguments in this order: type, other, serial, number, issue date,
     * issuer, subdivision code. Six of them are Strings, so reordering these parameters would
     * still compile and would silently swap values.
     */
    public IdCardInfo(String cardType, String cardOther, String cardSerial, String cardNumber, Date cardIssueDate, String cardIssuer, String subdivisionCode) {
        this.cardType = cardType;
        this.cardOther = cardOther;
        this.cardSerial = cardSerial;
        this.cardNumber = cardNumber;
        this.cardIssueDate = cardIssueDate;
        this.cardIssuer = cardIssuer;
        this.subdivisionCode = subdivisionCode;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Date getCardIssueDate() {
        return cardIssueDate;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public String getSubdivisionCode() {
        return subdivisionCode;
    }

    public String getCardOther() {
        return cardOther;
    }
}
