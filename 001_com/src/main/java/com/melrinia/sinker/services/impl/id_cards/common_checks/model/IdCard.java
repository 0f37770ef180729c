/*
 * Mutable holder of an identity document to check, with a getter and setter for each field and no
 * validation. Any string, including null or a badly formatted date, is stored as given.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks.model;

/**
 * Проверяемый документ, удостоверяющий личность: значения полей текстом, даты в формате ДД.ММ.ГГГГ.
 */
public class IdCard {
    private String type;
    private String other;
    /**
     * Serial and number are strings, so leading zeros, as in "0012", are kept.
     */
    private String serial;
    private String number;
    /**
     * Kept as text, not a Date. Comparing it with docDate needs both parsed, because string order
     * of dd.MM.yyyy differs from date order: "01.02.2020" sorts before "02.01.2020" although it is
     * the later date.
     */
    private String issueDate;
    private String issuer;
    /**
     * Kept as text, so any separators or leading zeros stay as entered.
     */
    private String codeSubdivision;
    /** Дата документа, на которую проверяется срок действия */
    private String docDate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getCodeSubdivision() {
        return codeSubdivision;
    }

    public void setCodeSubdivision(String codeSubdivision) {
        this.codeSubdivision = codeSubdivision;
    }

    public String getDocDate() {
        return docDate;
    }

    public void setDocDate(String docDate) {
        this.docDate = docDate;
    }
}
