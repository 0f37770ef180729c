package com.melrinia.imp.core.source;

import java.util.Date;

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
    default boolean isCharge(String rsDt, String rsCt, String operCode) {
        return isCharge(rsDt, rsCt, operCode, null);
    }

    /**
     * То же на дату документа; null означает текущую дату.
     */
    boolean isCharge(String rsDt, String rsCt, String operCode, Date docDate);
}
