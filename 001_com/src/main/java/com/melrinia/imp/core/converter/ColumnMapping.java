package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Перевод имен колонок табличных файлов (CSV, DBF) в поля документа по ресурсу
 * /import/columns.properties. Колонка без перевода дает поле с тем же именем (в верхнем
 * регистре). Колонка DOC_TYPE задает тип документа строки.
 */
public final class ColumnMapping {

    public static final String DOC_TYPE_COLUMN = "DOC_TYPE";
    private static final Properties COLUMNS = new Properties();

    static {
        // An IOException while reading aborts class initialization with an ImportCoreException, so
        // the class cannot be used afterwards.
        try (InputStream in = ColumnMapping.class.getResourceAsStream("/import/columns.properties")) {
            if (in != null) {
                COLUMNS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new ImportCoreException("Ошибка чтения описания колонок импорта", e);
        }
    }

    private ColumnMapping() {
    }

    public static String toField(String column) {
        // Trimmed and upper-cased before lookup, so " inn " and "INN" hit the same key; the result
        // is the mapped name or that normalized name.
        String name = column.trim().toUpperCase();
        return COLUMNS.getProperty(name, name);
    }

    /**
     * Документ из строки таблицы; пустые значения пропускаются. Без колонки DOC_TYPE берется
     * тип по умолчанию.
     */
    public static ImportDocument toDocument(List<String> fields, List<String> values, String defaultDocType) {
        ImportDocument document = new ImportDocument(defaultDocType);
        // Pairs run only up to the shorter list, so extra values or extra columns are ignored.
        for (int i = 0; i < fields.size() && i < values.size(); i++) {
            String value = values.get(i);
            if (value == null || value.isEmpty()) {
                continue;
            }
            // Compared against the name as passed in fields. A value "payment" becomes
            // "doc/payment", and a value that already starts with "doc/" is kept as is.
            if (DOC_TYPE_COLUMN.equals(fields.get(i))) {
                document.setDocType(value.startsWith("doc/") ? value : "doc/" + value);
            } else {
                document.put(fields.get(i), value);
            }
        }
        return document;
    }
}
