/*
 * One strategy per DBF column type: create picks a subclass from the header's type letter, and
 * each subclass's format turns one raw cell text into the document's text form using the header it
 * was built with. Unknown letters fall back to plain text, and a value that cannot be converted
 * raises an ImportException naming the field.
 */
package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.exception.ImportException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Тип поля DBF: приводит прочитанное значение к текстовому виду документа.
 */
abstract class AbstractDbfFieldType {

    protected final DbfFieldHeader header;

    protected AbstractDbfFieldType(DbfFieldHeader header) {
        this.header = header;
    }

    abstract String format(String raw);

    /**
     * C - строка, N/F - число, D - дата yyyyMMdd, L - логическое; прочие типы читаются как
     * строки.
     */
    static AbstractDbfFieldType create(DbfFieldHeader header) {
        switch (header.getFieldTypeChar()) {
            case 'N':
            case 'F':
                return new NumericType(header);
            case 'D':
                return new DateType(header);
            case 'L':
                return new LogicalType(header);
            default:
                return new CharacterType(header);
        }
    }

    private static final class CharacterType extends AbstractDbfFieldType {
        CharacterType(DbfFieldHeader header) {
            super(header);
        }

        @Override
        String format(String raw) {
            return raw;
        }
    }

    private static final class NumericType extends AbstractDbfFieldType {
        NumericType(DbfFieldHeader header) {
            super(header);
        }

        @Override
        String format(String raw) {
            // Empty cells stay empty and are not parsed.
            if (raw.isEmpty()) {
                return raw;
            }
            try {
                // Commas are accepted as decimal points, and the value is rescaled to the header's
                // decimal places with half-up rounding: with 2 places, "12,5" gives "12.50" and
                // "1.005" gives "1.01". toPlainString keeps exponent notation out of the text.
                return new BigDecimal(raw.replace(',', '.')).setScale(header.getDecimalPlace(), BigDecimal.ROUND_HALF_UP).toPlainString();
            } catch (NumberFormatException e) {
                throw new ImportException("Некорректный формат файла DBF: неверное число в поле " + header.getFieldName());
            }
        }
    }

    private static final class DateType extends AbstractDbfFieldType {
        DateType(DbfFieldHeader header) {
            super(header);
        }

        @Override
        String format(String raw) {
            if (raw.isEmpty()) {
                return raw;
            }
            try {
                SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd");
                // Strict parsing rejects impossible dates, such as month 13, instead of rolling
                // them over; the result is printed in the header's date format.
                in.setLenient(false);
                return new SimpleDateFormat(header.getDateFormat()).format(in.parse(raw));
            } catch (ParseException e) {
                throw new ImportException("Некорректный формат файла DBF: неверная дата в поле " + header.getFieldName());
            }
        }
    }

    private static final class LogicalType extends AbstractDbfFieldType {
        LogicalType(DbfFieldHeader header) {
            super(header);
        }

        @Override
        String format(String raw) {
            // Only the first character matters: T, t, Y or y gives "1", and F, f, N or n gives
            // "0". Empty input is replaced by '?', which is in neither set, so it and any other
            // character give "".
            return "TtYy".indexOf(raw.isEmpty() ? '?' : raw.charAt(0)) >= 0 ? "1" : ("FfNn".indexOf(raw.isEmpty() ? '?' : raw.charAt(0)) >= 0 ? "0" : "");
        }
    }
}
