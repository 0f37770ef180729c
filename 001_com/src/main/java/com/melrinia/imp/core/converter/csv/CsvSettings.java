/*
 * Immutable pair of the column separator and the first-line flag, handed to CsvReader.
 */
package com.melrinia.imp.core.converter.csv;

/**
 * Настройки чтения CSV: разделитель и признак чтения первой строки как данных.
 */
public class CsvSettings {

    private final char separator;
    private final boolean firstStringRead;

    public CsvSettings(char separator, boolean firstStringRead) {
        this.separator = separator;
        this.firstStringRead = firstStringRead;
    }

    public char getSeparator() {
        return separator;
    }

    public boolean isFirstStringRead() {
        return firstStringRead;
    }
}
