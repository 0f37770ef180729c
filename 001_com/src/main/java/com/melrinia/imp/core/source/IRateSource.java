/*
 * Gives a bank's exchange rate between two currencies on a date, or null.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfRate;

public interface IRateSource {

    /**
     * Курс банка на дату (dd.MM.yyyy) или null, если курса нет.
     */
    InfRate getBankRate(String bankName, String currFrom, String currTo, String date);
}
