package com.melrinia.ibank.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Each method builds a new formatter, since DecimalFormat is not thread-safe.
 */
public class CurrencyExportUtils {

    public static final int DEFAULT_MIN_FRACTION_DIGITS_FOR_RATES = 4;//значение по умолчанию для печатных форм по курсу
    public static final int DEFAULT_MAX_FRACTION_DIGITS_FOR_RATES = 8;//значение по умолчанию для печатных форм по курсу

    private CurrencyExportUtils() {
    }

    /**
     * @return Возвращает форматтер для сумм.
     */
    public static DecimalFormat getSumFormatter() {
        // Separators are set explicitly, so output does not depend on the default locale. With the
        // default HALF_EVEN rounding, 1234567.891 gives "1 234 567.89".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(' ');

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setNegativePrefix("-");

        return decimalFormat;
    }

    /**
     * @return Возвращает форматтер для курсов, минимальное и максимальное количество дробных цифр можно переопределить.
     */
    public static DecimalFormat getRateFormatter() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        // Rate digits are grouped with a no-break space (U+00A0). For example, 1.5 gives "1.5000"
        // and 0.123456789 gives "0.12345679".
        decimalFormatSymbols.setGroupingSeparator(Character.toChars(0xA0)[0]);

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setMinimumFractionDigits(DEFAULT_MIN_FRACTION_DIGITS_FOR_RATES);
        decimalFormat.setMaximumFractionDigits(DEFAULT_MAX_FRACTION_DIGITS_FOR_RATES);

        return decimalFormat;
    }

    /**
     * Takes any Number. Other objects make DecimalFormat throw IllegalArgumentException.
     */
    public static String formatMoney(Object number){
        return getSumFormatter().format(number);
    }

    /**
     * Хелпер для форматирования строки в денежную сумму по образцу форматирования для сумм.
     * @param rawValue строка
     * @return отформатированная строка. Если при преобразовании произошла ошибка, то исходная строка.
     */
    public static String formatMoney(String rawValue) {
        String result;
        // On any failure the raw value is returned unchanged, and null returns null. For example,
        // "12.5" gives "12.50" and "abc" gives "abc".
        try {
            BigDecimal bigDecimal = new BigDecimal(rawValue);
            result = formatMoney(bigDecimal);
        } catch (Exception e) {
            result = rawValue;
        }
        return result;
    }

    /**
     * @return Возвращает форматтер для сумм в формате СБП.
     */
    public static DecimalFormat getSbpSumFormatter() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        // No grouping is applied, so 1234.5 gives "1234.50".
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);

        return decimalFormat;
    }
}
