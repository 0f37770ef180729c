/*
 * Checks one field value against its InfField description in three steps: a length limit, amount
 * parsing for the "amount" formatter, and whole-string parsing with the Format supplied by
 * IFieldMetaSource for "number" and "date". Any violation is raised as an ImportException that
 * names the field; null or empty values pass untouched.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.source.IFieldMetaSource;

import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Проверяет значение поля по его описанию: длину и, для чисел и дат, формат.
 */
public class SyntaxValidator {

    private final IFieldMetaSource fieldMetaSource;

    public SyntaxValidator(IFieldMetaSource fieldMetaSource) {
        this.fieldMetaSource = fieldMetaSource;
    }

    /**
     * Поле без описания не проверяется.
     */
    public void validateField(String id, String value, InfField field) {
        if (field == null || value == null || value.isEmpty()) {
            return;
        }
        // Messages use the field's native name when it has one, else the id passed in.
        String name = field.getNativeName() != null ? field.getNativeName() : id;
        int length;
        try {
            // A failure to read the length is treated as length 0, which turns the length check
            // off.
            length = field.getFieldLength();
        } catch (RuntimeException e) {
            length = 0;
        }
        // With a length of 10, a 12-character value is rejected and a 10-character one passes.
        if (length > 0 && value.length() > length) {
            throw new ImportException("Длина значения поля \"" + name + "\" превышает допустимую (" + length + ")");
        }
        if ("amount".equals(field.getFormatter())) {
            try {
                com.melrinia.sinker.util.NumberUtils.parseBigDecimal(value);
            } catch (NumberFormatException e) {
                throw new ImportException("Некорректное значение поля \"" + name + "\": " + value);
            }
        }
        if ("number".equals(field.getFormatter()) || "date".equals(field.getFormatter())) {
            Format format;
            try {
                format = fieldMetaSource.getFormatter(field);
            } catch (ParseException e) {
                return;
            }
            if (format != null) {
                ParsePosition position = new ParsePosition(0);
                Object parsed = format.parseObject(value, position);
                // parseObject can stop early without an error, so the position must reach the end:
                // with a number format, "12.5x" parses as 12.5 and stops at index 4 of 5, so it is
                // rejected.
                if (parsed == null || position.getIndex() != value.length()) {
                    throw new ImportException("Некорректное значение поля \"" + name + "\": " + value);
                }
            }
        }
    }
}
