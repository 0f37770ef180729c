/*
 * Maps a statement operation code to the kind of settlement document, whose getDocType suffix
 * after "doc/" selects the printed form. It also gives a Russian or English description of that
 * document. Codes missing from the table, such as 05, 07 or 10 to 15, and null codes all resolve
 * to MEMORIAL_ORDER.
 */
package com.melrinia.ibank.print;

import java.util.Locale;

/**
 * Шифр операции выписки (поле "OC") и вид расчетного документа, которым она оформлена.
 * getDocType() дает суффикс типа документа после "doc/", по нему выбирается печатная форма.
 */
public enum ExtractOperationCode {
    /**
     * Codes are two-digit strings, and the gaps between them fall back to MEMORIAL_ORDER.
     */
    PAYMENT("01", "payment", "Платежное поручение", "Payment order"),
    PAYMENT_REQUEST("02", "payment_request", "Платежное требование", "Payment request"),
    CASH_CHECK("03", "cash_check", "Денежный чек", "Cash check"),
    CASH_PAYMENT_DECLARATION("04", "cash_payment_declaration", "Объявление на взнос наличными", "Cash deposit slip"),
    ENCASHED_CONTRACT("06", "encashed_contract", "Инкассовое поручение", "Collection order"),
    ACCREDITIV("08", "accreditiv", "Аккредитив", "Letter of credit"),
    MEMORIAL_ORDER("09", "memorial_order", "Мемориальный ордер", "Memorial order"),
    PAYMENT_ORDER("16", "payment_order", "Платежный ордер", "Payment warrant"),
    BANK_ORDER("17", "bank_order", "Банковский ордер", "Bank order");

    private final String code;
    private final String docType;
    private final String description;
    private final String descriptionEn;

    ExtractOperationCode(String code, String docType, String description, String descriptionEn) {
        this.code = code;
        this.docType = docType;
        this.description = description;
        this.descriptionEn = descriptionEn;
    }

    /**
     * Определяет вид документа по шифру операции. Шифр сравнивается как число ("1" и "01" равны).
     * Операции с шифром, не имеющим собственного вида документа, оформляются мемориальным ордером.
     *
     * @param operCode        шифр операции
     * @param currencyOrSubcode валюта счета или подшифр операции; вид документа от них не зависит
     */
    public static ExtractOperationCode getOperationCode(String operCode, String currencyOrSubcode) {
        if (operCode != null) {
            String trimmed = operCode.trim();
            for (ExtractOperationCode value : values()) {
                // An exact string match is tried first, then a numeric comparison when the trimmed
                // text is all digits: " 1 ", "1" and "001" all match PAYMENT "01". A digit string
                // outside int range makes parseInt throw NumberFormatException instead of falling
                // back.
                if (value.code.equals(trimmed) || (trimmed.matches("\\d+")
                        && Integer.parseInt(value.code) == Integer.parseInt(trimmed))) {
                    return value;
                }
            }
        }
        // Reached for null, non-numeric or unknown codes. The second argument is never read.
        return MEMORIAL_ORDER;
    }

    public String getCode() {
        return code;
    }

    public String getDocType() {
        return docType;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription(Locale locale) {
        // Only a locale whose language is "en", for example en_US, gives English. A null locale or
        // any other language gives Russian.
        return locale != null && "en".equals(locale.getLanguage()) ? descriptionEn : description;
    }
}
