package com.melrinia.imp.core.source;

/**
 * Decides per debit and credit account pair and operation code.
 */
public interface IPaymentSource {

    /**
     * Признак, определяющий нужно ли снимать комиссию или не нужно
     * @param rsDt счет дебета
     * @param rsCt счет кредита
     * @param operCode код операции
     * @return нужно ли снимать комиссию
     */
    boolean isCharge(String rsDt, String rsCt, String operCode);
}
