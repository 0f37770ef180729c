/*
 * Wraps a client attribute value of any type and reads it as a string or a BigDecimal.
 */
package com.melrinia.imp.core.utils;

import java.math.BigDecimal;

/**
 * Значение реквизита клиента.
 */
public class ClientField {

    private final Object value;

    public ClientField(Object value) {
        this.value = value;
    }

    public String getAsString() {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Пустое или нечисловое значение дает null.
     */
    public BigDecimal getAsBigDecimal() {
        if (value instanceof BigDecimal) {
            // A stored BigDecimal is returned as it is, without a round trip through text.
            return (BigDecimal) value;
        }
        String str = getAsString();
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed and a comma is read as the decimal point, so " 1,50 "
            // gives 1.50, while "1 000" fails and gives null.
            return new BigDecimal(str.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
