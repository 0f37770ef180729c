/*
 * Null-tolerant string helpers for blank checks, trimming, splitting and joining.
 */
package com.melrinia.sinker.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Операции над строками; null допустим везде.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * @return true для null, пустой строки и строки из одних пробельных символов
     */
    public static boolean isBlank(String s) {
        // trim only removes characters up to U+0020, so a string of Unicode spaces such as em
        // spaces is not blank here.
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return true, если строка (в т.ч. пустая) состоит только из пробельных символов; false для null
     */
    public static boolean isWhitespace(String s) {
        if (s == null) {
            return false;
        }
        // Character.isWhitespace decides here, so em spaces count as whitespace, unlike in
        // isBlank; an empty string gives true.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        // Whitespace-only input gives null, so callers get a single value for "missing".
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String defaultString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Делит строку по разделителю (не регулярному выражению), пустые части пропускаются.
     *
     * @return изменяемый список; для null - пустой список
     */
    public static List<String> split(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (isEmpty(s)) {
            return result;
        }
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            // Empty parts are dropped: split("a;;b;", ";") gives [a, b]; the separator is matched
            // literally, so "." splits on dots.
            if (pos > start) {
                result.add(s.substring(start, pos));
            }
            start = pos + separator.length();
        }
        if (start < s.length()) {
            result.add(s.substring(start));
        }
        return result;
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null element adds nothing, but its separators stay: [a, null, b] joined with ","
            // gives "a,,b".
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Collection<?> items, String separator) {
        // A null collection gives null, not an empty string.
        return items == null ? null : join(items.toArray(), separator);
    }
}
