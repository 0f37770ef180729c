/*
 * Shared import helpers: emptiness checks, strict date parsing and formatting, number
 * normalisation, a case-insensitive copy of a document, and temporary folders under a fixed root.
 * All methods are static and keep no state besides constants. The date helpers build a new
 * formatter on every call.
 */
package com.melrinia.imp.core.utils;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Общие функции импорта. Даты импорта имеют вид dd.MM.yyyy.
 */
public final class ImportUtils {

    private static final String DATE_PATTERN = "dd.MM.yyyy";
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path IMPORT_ROOT = Paths.get("workspace", "tmp", "import");

    private ImportUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static DateFormat getDateFormatter() {
        // SimpleDateFormat is not thread-safe, so each call builds its own formatter instead of
        // sharing one.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Strict mode rejects out-of-range parts, so a day of 32 fails instead of rolling over
        // into the next month.
        format.setLenient(false);
        return format;
    }

    /**
     * Пустая или некорректная дата дает null.
     */
    public static Date parseDate(String value) {
        if (isEmpty(value)) {
            return null;
        }
        try {
            // The value is trimmed first, and a ParseException becomes null instead of reaching
            // the caller.
            return getDateFormatter().parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        // Null passes through as null.
        return date == null ? null : getDateFormatter().format(date);
    }

    /**
     * Приводит число к каноническому виду без ведущих нулей, например "05" дает "5", "1,50"
     * дает "1.5". Нечисловое значение возвращается без изменений.
     */
    public static String formatNumber(String value) {
        if (isEmpty(value)) {
            return value;
        }
        try {
            // stripTrailingZeros drops zeros in the fraction, and toPlainString avoids exponent
            // form, so "100" stays "100" and not "1E+2". Non-numeric input comes back untrimmed.
            return new BigDecimal(value.trim().replace(',', '.')).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Копия документа, ключи которой читаются без учета регистра.
     */
    public static ImportDocument makeCaseInsensitiveContent(ImportDocument document) {
        // The copy starts with only the source's document type and is filled through putAll.
        ImportDocument result = new CaseInsensitiveDocument(document.getDocType());
        result.putAll(document);
        return result;
    }

    /**
     * Создает новую временную папку для файлов импорта.
     */
    public static Path getImportPath() {
        try {
            Files.createDirectories(IMPORT_ROOT);
            // Each call makes a new, uniquely named folder with the prefix flow; createDirectories
            // first makes sure the root exists and does nothing if it is already there.
            return Files.createTempDirectory(IMPORT_ROOT, "flow");
        } catch (IOException e) {
            throw new ImportCoreException("Невозможно создать временную папку импорта", e);
        }
    }

    public static void deleteTempFolder(File folder) {
        // listFiles gives null when the folder is not a directory or cannot be read; then only the
        // folder itself is deleted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteTempFolder(file);
                } else {
                    // Failed deletes are ignored; a file that stays behind also keeps its parent
                    // folder, because deleting a non-empty directory fails.
                    file.delete();
                }
            }
        }
        // Runs after the contents are gone, since only an empty folder can be deleted.
        folder.delete();
    }

    /**
     * Only get is overridden, so case-insensitive matching applies to reads through get; every
     * other map method is inherited as is.
     */
    private static class CaseInsensitiveDocument extends ImportDocument {

        CaseInsensitiveDocument(String docType) {
            super(docType);
        }

        @Override
        public String get(Object key) {
            // The exact-case lookup comes first. Only when it misses does a scan compare keys
            // ignoring case, and it returns the first match in entry order. So with keys "Sum" and
            // "SUM", get("sum") depends on iteration order.
            String value = super.get(key);
            if (value == null && key instanceof String) {
                for (Map.Entry<String, String> entry : entrySet()) {
                    if (entry.getKey().equalsIgnoreCase((String) key)) {
                        return entry.getValue();
                    }
                }
            }
            return value;
        }
    }
}
