/*
 * Rewrites every non-null field value of an ImportDocument in place, one character at a time, so a
 * value's length never changes. ASCII and Cyrillic letters and digits, the listed punctuation and
 * line breaks (when kept) stay as they are. Typographic quotes and dashes become their ASCII
 * forms, and any other character becomes a space.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;

import java.util.Map;

/**
 * Заменяет в значениях полей символы, недопустимые в документах: типографские кавычки и тире
 * приводятся к ASCII, управляющие и прочие символы заменяются пробелом.
 */
public class CharacterFilter {

    /**
     * Space, ASCII punctuation and the numero sign. Letters and digits are checked separately.
     */
    private static final String ALLOWED_PUNCTUATION = " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~№";

    /**
     * @param removeLineBreaks заменять ли пробелом и переводы строк
     * @param document         обрабатываемый документ
     */
    public void replaceIncorrectValues(boolean removeLineBreaks, ImportDocument document) {
        for (Map.Entry<String, String> entry : document.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                entry.setValue(filter(value, removeLineBreaks));
            }
        }
    }

    String filter(String value, boolean removeLineBreaks) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            sb.append(replace(value.charAt(i), removeLineBreaks));
        }
        return sb.toString();
    }

    private char replace(char c, boolean removeLineBreaks) {
        // Line breaks are handled first because they are not in the allowed list. Without this
        // check they would always become spaces.
        if (c == '\r' || c == '\n') {
            return removeLineBreaks ? ' ' : c;
        }
        // Letters and digits pass only when they are ASCII or Cyrillic, so "Ж" stays while "é" and
        // Greek letters become spaces.
        if (Character.isLetterOrDigit(c) && (c < 0x80 || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC)) {
            return c;
        }
        if (ALLOWED_PUNCTUATION.indexOf(c) >= 0) {
            return c;
        }
        switch (c) {
            case '«':
            case '»':
            case '„':
            case '“':
            case '”':
                return '"';
            case '‘':
            case '’':
            case '`':
                return '\'';
            case '–':
            case '—':
            case '‑':
                return '-';
            // Any other character, such as a tab or an emoji half, becomes a single space.
            default:
                return ' ';
        }
    }
}
