package com.melrinia.ibank.export;

/**
 * Шифр (вид) операции по выписке: описание документа и тип документа без префикса "doc/".
 */
public enum ExtractOperationCode {
    PAYMENT("01", "Платежное поручение", "payment"),
    PAYMENT_REQUEST("02", "Платежное требование", "payment_request"),
    CASH_CHECK("03", "Денежный чек", "cash_check"),
    CASH_CONTRIBUTION("04", "Объявление на взнос наличными", "cash_contribution"),
    CASH_ORDER("05", "Расходный кассовый ордер", "cash_order"),
    COLLECTION_ORDER("06", "Инкассовое поручение", "collection_order"),
    LETTER_OF_CREDIT("08", "Аккредитив", "letter_of_credit"),
    MEMORIAL_ORDER("09", "Мемориальный ордер", "memorial_order"),
    PAYMENT_ORDER("16", "Платежный ордер", "payment_order"),
    BANK_ORDER("17", "Банковский ордер", "bank_order"),
    OTHER("", "Банковский ордер", "bank_order");

    private final String code;
    private final String description;
    private final String docType;

    ExtractOperationCode(String code, String description, String docType) {
        this.code = code;
        this.description = description;
        this.docType = docType;
    }

    /**
     * Шифр операции с ведущими нулями ("1" и "01" равны). Неизвестный шифр даёт OTHER (банковский
     * ордер). Валюта счета на шифр не влияет: шифры одинаковы для рублевых и валютных счетов.
     */
    public static ExtractOperationCode getOperationCode(String code, String accountCurrency) {
        String normalized = code == null ? "" : code.trim();
        if (normalized.length() == 1 && Character.isDigit(normalized.charAt(0))) {
            normalized = "0" + normalized;
        }
        for (ExtractOperationCode value : values()) {
            if (value != OTHER && value.code.equals(normalized)) {
                return value;
            }
        }
        return OTHER;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDocType() {
        return docType;
    }
}
