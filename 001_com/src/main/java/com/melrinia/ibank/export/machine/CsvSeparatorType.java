/*
 * Lists the CSV field separators with their literal symbols; getValueOf maps a stored symbol back
 * to a constant.
 */
package com.melrinia.ibank.export.machine;

/**
 * Разделитель полей CSV. Профиль хранит символ (";" или "\t" после замены слова TAB).
 */
public enum CsvSeparatorType {
    SEMICOLON(";"),
    TAB("\t"),
    COMMA(",");

    private final String symbol;

    CsvSeparatorType(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Неизвестный или пустой символ даёт разделитель по умолчанию SEMICOLON.
     */
    public static CsvSeparatorType getValueOf(String symbol) {
        // The match is exact and case-sensitive. A null argument never matches, because equals is
        // called on the constant's symbol.
        for (CsvSeparatorType type : values()) {
            if (type.symbol.equals(symbol)) {
                return type;
            }
        }
        return SEMICOLON;
    }
}
