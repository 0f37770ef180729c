package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfBank;

public interface IBankSource {

    /**
     * Получить информацию о банке по коду из справочника
     * @param intCode - интерный код справочика
     * @return - информация о банке
     */
    InfBank getBankInfo(String intCode);

    /**
     * Получить информацию о банке по коду из справочника
     * @param intCode - код справочика
     * @return - среез справочина банка
     */
    InfBank getRuBank(String intCode);

    /**
     * Получить наименование банка по коду из справочника
     * @param intCode - внутренний код в справочике
     * @return - наименование банка
     */
    default String getBankName(String intCode) {
        // Any RuntimeException from getBankInfo is swallowed. A null result therefore means either
        // no bank for the code or a failed lookup, and callers cannot tell which.
        try {
            InfBank bank = getBankInfo(intCode);

            if (bank != null) {
                return bank.getName();
            }
            else return null;

        } catch (RuntimeException e) {
           return null;
        }

    }
}
