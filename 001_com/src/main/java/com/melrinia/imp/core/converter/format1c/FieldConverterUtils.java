/*
 * Static helpers that normalize 1C export values: an emptiness test, capitalization, date
 * reformatting, name cleanup and joining of numbered fields. The value helpers return null or
 * blank input unchanged instead of failing.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Общие преобразования значений 1С.
 */
final class FieldConverterUtils {

    private FieldConverterUtils() {
    }

    static boolean isEmpty(String value) {
        // A whitespace-only value counts as empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Первая буква заглавная, остальные строчные: "ЭЛЕКТРОННО" дает "Электронно".
     */
    static String capitalized(String value) {
        if (isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        // The value is trimmed first, and only its first character is upper-cased.
        return trimmed.substring(0, 1).toUpperCase() + trimmed.substring(1).toLowerCase();
    }

    /**
     * Дата 1С (dd.MM.yyyy или yyyy-MM-dd, допускается год из двух цифр и время после даты) в
     * виде dd.MM.yyyy.
     */
    static String date1CtoIbank(String value) {
        if (isEmpty(value)) {
            return value;
        }
        String date = value.trim();
        // Everything from the first space on, or else from a 'T', is dropped as the time; a
        // separator at index 0 is not used.
        int space = date.indexOf(' ') > 0 ? date.indexOf(' ') : date.indexOf('T');
        if (space > 0) {
            date = date.substring(0, space);
        }
        String[] parts = date.split("[./-]");
        // Input that does not split into three parts on '.', '/' or '-' is returned trimmed and
        // without its time, but not reformatted.
        if (parts.length != 3) {
            return date;
        }
        // A four-digit first part means year-first order, so the parts are reversed: "yyyy-M-d"
        // becomes "dd.MM.yyyy", with single digits zero-padded.
        if (parts[0].length() == 4) {
            return pad(parts[2]) + "." + pad(parts[1]) + "." + parts[0];
        }
        // A two-digit year gets "20" in front, so "d.M.yy" becomes "dd.MM.20yy"; other year
        // lengths are kept.
        String year = parts[2].length() == 2 ? "20" + parts[2] : parts[2];
        return pad(parts[0]) + "." + pad(parts[1]) + "." + year;
    }

    private static String pad(String part) {
        return part.length() == 1 ? "0" + part : part;
    }

    /**
     * Наименование из поля "Плательщик"/"Получатель", из которого удален префикс "ИНН ...".
     */
    static String getName(String name, String inn) {
        if (isEmpty(name)) {
            return name;
        }
        String result = name.trim();
        if (!isEmpty(inn)) {
            String prefix = "ИНН " + inn.trim();
            // With inn "123", "ИНН 123 Name" becomes "Name"; a name without that exact prefix is
            // only trimmed.
            if (result.startsWith(prefix)) {
                result = result.substring(prefix.length()).trim();
            }
        }
        return result;
    }

    /**
     * Соединяет непустые значения полей prefix1..prefixN через пробел.
     */
    static String join(String prefix, ImportDocument content, int count) {
        StringBuilder sb = new StringBuilder();
        // For prefix "P" and count 3, with P1 "a", P2 blank and P3 " b ", the result is "a b";
        // when no values are present the result is an empty string.
        for (int i = 1; i <= count; i++) {
            String value = content.get(prefix + i);
            if (!isEmpty(value)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value.trim());
            }
        }
        return sb.toString();
    }
}
