/*
 * Formats BigDecimal amounts with a point, HALF_UP rounding and optional space grouping, and
 * parses user input back into BigDecimal. Each call builds a new DecimalFormat.
 */
package com.melrinia.sinker.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Суммы в тексте: точка - десятичный разделитель, без разделителей разрядов (значение
 * разбирается обратно через new BigDecimal).
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * @return формат с двумя знаками после точки
     */
    public static NumberFormat getFormat() {
        return getFormat(2);
    }

    public static NumberFormat getFormat(int fractionDigits) {
        return getFormat(fractionDigits, fractionDigits, false);
    }

    private static NumberFormat getFormat(int minFraction, int maxFraction, boolean grouping) {
        // The separators and minus sign are set explicitly so the output does not depend on the
        // default locale, whose decimal separator may be a comma.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        symbols.setMinusSign('-');
        DecimalFormat format = new DecimalFormat("0", symbols);
        format.setMinimumFractionDigits(minFraction);
        format.setMaximumFractionDigits(maxFraction);
        format.setGroupingUsed(grouping);
        format.setGroupingSize(3);
        // 1234.565 with two digits gives "1234.57", and with grouping "1 234.57".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    public static String format(BigDecimal value) {
        return value == null ? null : getFormat().format(value);
    }

    public static String format(BigDecimal value, int minFraction, int maxFraction) {
        return format(value, minFraction, maxFraction, false);
    }

    /**
     * @param grouping разделять разряды пробелом
     */
    public static String format(BigDecimal value, int minFraction, int maxFraction, boolean grouping) {
        return value == null ? null : getFormat(minFraction, maxFraction, grouping).format(value);
    }

    /**
     * Принимает точку или запятую и пробелы между разрядами; пустая строка дает null.
     *
     * @throws NumberFormatException если строка не является числом
     */
    public static BigDecimal parseBigDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Spaces and no-break spaces are dropped and a comma becomes the point, so "1 234,50"
        // gives 1234.50; a comma between thousands, as in "1,234.50", therefore makes parsing
        // throw.
        return new BigDecimal(value.replace(" ", "").replace("\u00A0", "").trim().replace(',', '.'));
    }
}
