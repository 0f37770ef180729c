/*
 * Fixed-width text format: format pads short text to the given length with a repeated fill pattern
 * and can cut longer text, while parsing returns the rest of the source unchanged. Setters called
 * after construction choose the padding side and switch on cutting.
 */
package com.melrinia.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Текстовый формат заданной длины: короткая строка дополняется шаблоном заполнения справа
 * (при inversePattern - слева); при fixed длинная строка обрезается до длины.
 */
public class StringFormat extends Format {

    private final String fillPattern;
    private final int length;
    private boolean inverse;
    private boolean fixed;

    public StringFormat(String fillPattern, int length) {
        this.fillPattern = fillPattern;
        this.length = length;
    }

    public void inversePattern(boolean inverse) {
        this.inverse = inverse;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        String text = obj == null ? "" : obj.toString();
        // Cutting keeps the start of the text, even when padding goes on the left; without fixed,
        // longer text is written whole.
        if (fixed && text.length() > length) {
            text = text.substring(0, length);
        }
        // An empty fill pattern turns padding off, which also keeps the loop below from running
        // forever.
        if (!fillPattern.isEmpty() && text.length() < length) {
            StringBuilder fill = new StringBuilder();
            // The pattern is repeated until it covers the gap and is then cut to the exact size.
            // Example: pattern "ab", length 5 and text "x" give the fill "abab" and the result
            // "xabab", or "ababx" with inverse.
            while (fill.length() < length - text.length()) {
                fill.append(fillPattern);
            }
            fill.setLength(length - text.length());
            text = inverse ? fill + text : text + fill;
        }
        return toAppendTo.append(text);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // No padding is stripped: the whole remainder is returned and the index moves to the end.
        String text = source.substring(pos.getIndex());
        pos.setIndex(source.length());
        return text;
    }
}
