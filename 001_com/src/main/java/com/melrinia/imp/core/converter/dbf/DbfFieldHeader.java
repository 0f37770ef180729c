/*
 * Mutable description of one DBF column, used within the package. The type letter selects the
 * AbstractDbfFieldType, decimalPlace is the scale NumericType rounds to, dateFormat is the pattern
 * DateType prints with, and fieldType holds the converter chosen for the column.
 */
package com.melrinia.imp.core.converter.dbf;

/**
 * Описание поля DBF.
 */
class DbfFieldHeader {

    private String fieldName;
    private char fieldTypeChar;
    private int fieldLength;
    private int decimalPlace;
    private String dateFormat;
    private AbstractDbfFieldType fieldType;

    String getFieldName() {
        return fieldName;
    }

    void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    char getFieldTypeChar() {
        return fieldTypeChar;
    }

    void setFieldTypeChar(char fieldTypeChar) {
        this.fieldTypeChar = fieldTypeChar;
    }

    int getFieldLength() {
        return fieldLength;
    }

    void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    int getDecimalPlace() {
        return decimalPlace;
    }

    void setDecimalPlace(int decimalPlace) {
        this.decimalPlace = decimalPlace;
    }

    String getDateFormat() {
        return dateFormat;
    }

    void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    AbstractDbfFieldType getFieldType() {
        return fieldType;
    }

    void setFieldType(AbstractDbfFieldType fieldType) {
        this.fieldType = fieldType;
    }
}
