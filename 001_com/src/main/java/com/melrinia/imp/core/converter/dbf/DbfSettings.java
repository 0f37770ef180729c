/*
 * Immutable pair of the charset used to decode DBF cell data and the pattern that date fields are
 * printed with.
 */
package com.melrinia.imp.core.converter.dbf;

/**
 * Настройки чтения DBF: кодировка данных и формат, в котором выводятся даты.
 */
public class DbfSettings {

    private final String dataEncoding;
    private final String dateFormat;

    public DbfSettings(String dataEncoding, String dateFormat) {
        this.dataEncoding = dataEncoding;
        this.dateFormat = dateFormat;
    }

    public String getDataEncoding() {
        return dataEncoding;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
