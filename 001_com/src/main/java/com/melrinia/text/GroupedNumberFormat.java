/*
 * Number format that puts a space between each group of three integer digits and skips regular and
 * no-break spaces when parsing. Rounding, null handling and the parse loop come from the base
 * class.
 */
package com.melrinia.text;

import java.math.BigDecimal;

/**
 * Формат суммы: разряды разделяются пробелом, дробная часть - точкой. При разборе пробелы
 * между разрядами пропускаются.
 */
public class GroupedNumberFormat extends StringNumberFormat {

    public GroupedNumberFormat(String pattern, int fractDigits) {
        super(pattern, fractDigits);
    }

    @Override
    protected String formatNumber(BigDecimal value) {
        // The code works on the absolute value so the sign is not counted as a digit, and adds it
        // back at the end. Example: -1234567.50 becomes "1234567.50", is grouped to "1 234 567.50"
        // and is returned as "-1 234 567.50".
        String plain = value.abs().toPlainString();
        int point = plain.indexOf('.');
        String integer = point < 0 ? plain : plain.substring(0, point);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            // A space goes before a digit when the count of digits from it to the end is a
            // multiple of three: in "1234567" spaces go before positions 1 and 4.
            if (i > 0 && (integer.length() - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(integer.charAt(i));
        }
        if (point >= 0) {
            sb.append(plain.substring(point));
        }
        return value.signum() < 0 ? "-" + sb : sb.toString();
    }

    @Override
    protected boolean isSkipped(char c) {
        return c == ' ' || c == '\u00A0';
    }
}
