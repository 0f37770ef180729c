/*
 * Static formatting helpers for printing SBP invoices. The private constructor prevents instances.
 */
package com.melrinia.ibank.print.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Вспомогательные методы печати счетов СБП.
 */
public final class SbpUtils {
    /**
     * Matches a caret, optional whitespace, then digits, with group 1 holding the digits. A caret
     * that is not followed by digits is left unchanged.
     */
    private static final Pattern POWER = Pattern.compile("\\^\\s*(\\d+)");

    private SbpUtils() {
    }

    /**
     * Превращает показатели степени в единицах измерения в HTML, например "м^2" в
     * "м&lt;sup&gt;&lt;small&gt;2&lt;/small&gt;&lt;/sup&gt;" (для полей с markup="html").
     *
     * @param unit единица измерения; null остается null
     */
    public static String toHtmlPower(Object unit) {
        if (unit == null) {
            return null;
        }
        Matcher matcher = POWER.matcher(unit.toString());
        StringBuffer sb = new StringBuffer();
        // Each whole match is replaced, so "см^ 3" becomes "см<sup><small>3</small></sup>" and the
        // caret and space disappear. Group 1 holds only digits, so appendReplacement sees no $ or
        // backslash in the replacement.
        while (matcher.find()) {
            matcher.appendReplacement(sb, "<sup><small>" + matcher.group(1) + "</small></sup>");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
