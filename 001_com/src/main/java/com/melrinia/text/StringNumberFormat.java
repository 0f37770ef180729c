/*
 * Formats numbers as plain decimal strings with a fixed count of fraction digits and parses them
 * back to BigDecimal. formatNumber and isSkipped are hooks for subclasses. The first renders the
 * already rounded value, and the second names characters the parser may pass over.
 */
package com.melrinia.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Формат числа: строка с fractDigits знаками после точки. Разбор принимает точку или запятую
 * как десятичный разделитель и возвращает BigDecimal.
 */
public class StringNumberFormat extends Format {

    protected final String pattern;
    protected final int fractDigits;

    public StringNumberFormat(String pattern, int fractDigits) {
        this.pattern = pattern;
        this.fractDigits = fractDigits;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj == null) {
            return toAppendTo;
        }
        // Non-BigDecimal input goes through its trimmed text with the comma turned into a dot, so
        // both "12,5" and the Integer 12 work. Text that is not a number throws
        // NumberFormatException.
        BigDecimal value = obj instanceof BigDecimal ? (BigDecimal) obj : new BigDecimal(obj.toString().trim().replace(',', '.'));
        // Rounds half up and pads with zeros: with fractDigits 2, 2.345 gives "2.35" and 5 gives
        // "5.00". With 0, no point is written.
        return toAppendTo.append(formatNumber(value.setScale(fractDigits, RoundingMode.HALF_UP)));
    }

    protected String formatNumber(BigDecimal value) {
        return value.toPlainString();
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        int start = pos.getIndex();
        int i = start;
        StringBuilder digits = new StringBuilder();
        if (i < source.length() && (source.charAt(i) == '-' || source.charAt(i) == '+')) {
            digits.append(source.charAt(i++));
        }
        boolean point = false;
        boolean hasDigits = false;
        // Only the first '.' or ',' counts as the point. A second one, or any other character that
        // is not skipped, ends the number there.
        for (; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
                hasDigits = true;
            } else if ((c == '.' || c == ',') && !point) {
                digits.append('.');
                point = true;
            } else if (!isSkipped(c)) {
                break;
            }
        }
        // A lone sign or point, such as "-" or ",", has no digits and counts as a parse error at
        // the start.
        if (!hasDigits) {
            pos.setErrorIndex(start);
            return null;
        }
        // The index stops at the first unused character: "12,5abc" gives 12.5 with the index at 4.
        pos.setIndex(i);
        return new BigDecimal(digits.toString());
    }

    protected boolean isSkipped(char c) {
        return false;
    }
}
