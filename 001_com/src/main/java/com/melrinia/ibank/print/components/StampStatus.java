/*
 * Lists six document statuses, each paired with an uppercase Russian caption.
 */
package com.melrinia.ibank.print.components;

/**
 * Статус документа, выводимый в штампе банка. Имя константы служит ключом локализованного
 * текста (см. {@link ComponentsUtils#getLocalizedMessage}).
 */
public enum StampStatus {
    EXECUTED("ИСПОЛНЕНО"),
    ACCEPTED("ПРИНЯТО"),
    REJECTED("ОТВЕРГНУТО"),
    SENT("ОТПРАВЛЕНО"),
    SENT_TO_BANK("ОТПРАВЛЕНО В БАНК"),
    TRANSFERRED("ПЕРЕДАНО");

    /**
     * Fixed caption, returned unchanged by getPrintName and kept separate from the constant name.
     */
    private final String printName;

    StampStatus(String printName) {
        this.printName = printName;
    }

    public String getPrintName() {
        return printName;
    }
}
