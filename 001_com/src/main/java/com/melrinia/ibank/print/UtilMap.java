/*
 * Map of named parameters that fills text templates. template scans the text once. Ordinary
 * characters are copied, and $NAME or $NAME:format is replaced by the formatted map value. A {...}
 * block containing a $ goes to a scratch buffer, which is kept only if one of its parameters
 * produced text. Values pass through append, which collapses whitespace runs; separators
 * (whitespace and commas) are trimmed around missing values and at the end.
 */
package com.melrinia.ibank.print;

import java.util.Date;
import java.util.HashMap;

/**
 * Вспомогательный класс для работы с шаблонами
 */
public class UtilMap extends HashMap<String, Object> {

    /**
     * Заменяет в тексте выражения вида {$PARAM:date} конкретными значение параметров.
     * <p>
     * {...} - блок текста с условием - выводится только если хотя бы один из входящих параметров не пустой
     * $xxx - параметр задачи отчета
     * :date - формат даты
     * :money - формат суммы
     * любой другой символ (напр. ";", "/", " ") - выводятся как есть.
     * Двойные пробелы - убираются, пробелы и запятые в конце результата - удаляются
     */
    public String template(String value) {
        // prevValue records whether a parameter in the current block produced text; blockYes marks
        // an open block.
        boolean prevValue = false;
        boolean blockYes = false;
        StringBuilder result = new StringBuilder();
        // builder targets result outside blocks and the block's scratch buffer inside one.
        StringBuilder builder = result;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A brace opens a block only if a '$' appears before the next '}' or the end of the
            // text; otherwise it is copied as a literal.
            if (ch == '{' && acceptBlockTemplate(i + 1, value)) {
                prevValue = false;
                blockYes = true;
                builder = new StringBuilder(); // внутренний билдер — отбрасывается, если в блоке нет значений
            } else if (ch == '}' && blockYes) {
                // Block text is merged through append, so whitespace at the join collapses; a '}'
                // with no open block is copied literally.
                if (prevValue) {
                    append(result, builder.toString());
                }
                builder = result;
                blockYes = false;
            } else if (ch == '$') {
                // выделяем идентификатор значения и формата, если присутствует
                int idStart = i + 1;
                int formatStart = -1;
                int idEnd = idStart;
                while (idEnd < value.length()) {
                    char id = value.charAt(idEnd);
                    // Before a colon the name takes uppercase letters, digits and '_'; after it
                    // the format takes lowercase letters. Example: "$DATE:date," reads the name
                    // "DATE" and the format "date", stopping at the comma.
                    if ((formatStart == -1 && (id >= 'A' && id <= 'Z' || id >= '0' && id <= '9' || id == '_'))
                            || (formatStart != -1 && (id >= 'a' && id <= 'z'))) {
                        idEnd++;
                    } else if (id == ':' && formatStart == -1) {
                        formatStart = idEnd;
                        idEnd++;
                    } else {
                        break;
                    }
                }
                String formatD = formatStart == -1 ? null : value.substring(formatStart + 1, idEnd);
                Object paramValue = get(value.substring(idStart, formatStart == -1 ? idEnd : formatStart));

                String format = format(paramValue, formatD);
                if (format != null) {
                    append(builder, format);
                    prevValue = true;
                } else {
                    // For a missing value, an empty buffer skips the separators that follow, while
                    // a non-empty one drops the separators already written. Example: "$A, $B" with
                    // only B="x" gives "x", and with only A="a" gives "a".
                    if (builder.length() == 0) {
                        idEnd = moveToLiteral(value, idEnd);
                    } else {
                        trimSpace(builder);
                    }
                }
                // The loop's increment lands on the first character after the parameter.
                i = idEnd - 1;
            } else {
                builder.append(ch);
            }
        }
        trimSpace(result);
        return result.toString();
    }

    public boolean hasValues(String... keys) {
        // A key counts when its value is non-null and has a non-empty string form, so
        // whitespace-only values count too.
        for (String key : keys) {
            if (emptyToNull(get(key)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Пропускает разделители, начиная с позиции idx
     */
    private int moveToLiteral(String s, int idx) {
        while (idx < s.length() && isSeparetedChar(s.charAt(idx))){
            idx++;
        }
        return idx;
    }

    /**
     * Проверяет, встречается ли переменная до конца блока
     */
    private boolean acceptBlockTemplate(int start, String value) {
        boolean active = false;
        for (int i = start; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '}') {
                break;
            } else if (ch == '$') {
                active = true;
            }
        }
        return active;
    }

    private void trimSpace(StringBuilder builder) {
        while (builder.length() > 0 && isSeparetedChar(builder.charAt(builder.length() - 1))) {
            builder.deleteCharAt(builder.length() - 1);
        }
    }

    private boolean isSeparetedChar(char ch) {
        return Character.isWhitespace(ch) || ch == ',';
    }

    private void append(StringBuilder builder, String value) {
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            // An empty builder counts as ending in a space, so a value's leading whitespace is
            // dropped there, and any whitespace right after whitespace is skipped: "a " plus " b"
            // gives "a b".
            char prev = (builder.length() > 0) ? builder.charAt(builder.length() - 1) : ' ';
            if (!Character.isWhitespace(prev) || !Character.isWhitespace(current)) {
                builder.append(current);
            }
        }
    }

    /**
     * Форматирует значение по типу для выражения {$param:money}
     */
    private String format(Object param, String format) {
        // With no format or a null value, gives the value's string form, or null when that is
        // empty. "date" casts to Date, so another type throws ClassCastException, and "money" goes
        // to CurrencyExportUtils.formatMoney.
        if (format == null || param == null) {
            return emptyToNull(param);
        } else if ("date".equals(format)) {
            return DateExportUtils.formatDate((Date) param);
        } else if ("money".equals(format)) {
            return CurrencyExportUtils.formatMoney(param);
        } else {
            return emptyToNull(param);
        }
    }

    private String emptyToNull(Object param) {
        if (param== null || param.toString().isEmpty()) {
            return null;
        } else {
            return param.toString();
        }
    }

}
