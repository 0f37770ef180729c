/*
 * Turns stored typed content into an import document of text values. Only the requested fields are
 * copied, in the order given, and each value passes through toText. Fields that are absent or null
 * are left out, so callers cannot tell the two apart.
 */
package com.melrinia.sinker.imp.utils;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.content.TypedContent;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Преобразования между сохраненными документами и документами импорта.
 */
public final class OfflineImportUtils {

    private OfflineImportUtils() {
    }

    /**
     * Документ импорта с текстовыми значениями выбранных полей: даты dd.MM.yyyy, числа без
     * экспоненты. Отсутствующие поля не попадают в результат.
     */
    public static ImportDocument makeContentFromTypedContent(TypedContent content, List<String> selectFields) {
        ImportDocument result = new ImportDocument();
        for (String field : selectFields) {
            Object value = content.get(field);
            // A missing field and a field stored as null are both skipped.
            if (value != null) {
                result.put(field, toText(value));
            }
        }
        return result;
    }

    static String toText(Object value) {
        if (value instanceof Date) {
            // The date text comes from ImportUtils.formatDate, so the date pattern is set there.
            return ImportUtils.formatDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: a value of 1E+3 becomes "1000".
            return ((BigDecimal) value).toPlainString();
        }
        // Every other type, including Boolean and Long, uses its own toString.
        return String.valueOf(value);
    }
}
