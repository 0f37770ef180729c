/*
 * Static string normalizers shared by the CSV and key=value exporters: trimming with null turned
 * into empty, amounts converted to a dot decimal without grouping, and newlines flattened. Each
 * starts from trimToEmpty, so all three return an empty string for null.
 */
package com.melrinia.ibank.export;

/**
 * Общие преобразования значений для машинных форматов экспорта.
 */
public final class MachineExportUtils {

    private MachineExportUtils() {
    }

    /**
     * null становится пустой строкой, остальные значения обрезаются по краям.
     */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Сумма из выписки (с разделителями разрядов и запятой) в виде "1234.56"; пустая строка для
     * пустого значения.
     */
    public static String toPlainAmount(String value) {
        // Spaces, no-break spaces (U+00A0) and narrow no-break spaces (U+202F) are removed and
        // commas become dots, so "1 234,56" gives "1234.56".
        String amount = trimToEmpty(value).replace(" ", "").replace("\u00a0", "").replace("\u202f", "")
                .replace(",", ".");
        // С несколькими точками все, кроме последней, были разделителями разрядов.
        int last = amount.lastIndexOf('.');
        if (last > 0 && amount.indexOf('.') != last) {
            amount = amount.substring(0, last).replace(".", "") + amount.substring(last);
        }
        return amount;
    }

    /**
     * Значение одной строкой: переводы строк заменяются пробелами.
     */
    public static String toSingleLine(String value) {
        // CRLF is replaced first so it becomes one space, not two.
        return trimToEmpty(value).replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }
}
