/*
 * Lists recipient reference fields, each paired with a string id from "0" to "17" in declaration
 * order. getFieldId returns that id, and the constants carry no other data.
 */
package com.melrinia.ibank.export.machine.counteragents;

enum RecipientsRefField {
    RCPT_INN("0"),
    RCPT_NAME("1"),
    RCPT_ACCOUNT("2"),
    RCPT_BANK_BIC("3"),
    PAYMENT_DETAILS("4"),
    IS_CHARGE("5"),
    CHARGE_CREATOR("6"),
    CHARGE_KBK("7"),
    CHARGE_OKATO("8"),
    CHARGE_BASIS("9"),
    CHARGE_PERIOD("10"),
    CHARGE_NUM_DOC("11"),
    CHARGE_DATE_DOC("12"),
    CHARGE_TYPE("13"),
    NOTE("14"),
    RCPT_KPP("15"),
    CODE("16"),
    UTR_ACCOUNT("17");
    private final String fieldId;

    RecipientsRefField(String fieldId){
        this.fieldId = fieldId;
    }

    public final String getFieldId() {
        return fieldId;
    }
}
