/*
 * Streaming reader with one-document lookahead: hasDocument parses the next document into next if
 * none is buffered, and nextDocument hands it out and clears the buffer, returning null at end of
 * file. docType persists across calls, so a Content-Type line met while finishing one document
 * applies to the documents after it. The caller must close the reader, which owns the underlying
 * file stream.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Читает документы во внутреннем формате IBANK2: строка Content-Type=&lt;тип&gt; начинает
 * секцию, пустая строка отделяет документы, поля записаны строками KEY=value в Cp1251. Строка
 * без ключа продолжает значение предыдущего поля.
 */
public class IBankDocumentReader implements AutoCloseable {

    public static final String ENCODING = "Cp1251";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final Pattern KEY_LINE = Pattern.compile("^[A-Za-z0-9_.\\-]+=.*");

    private final BufferedReader reader;
    /**
     * Type of the current section; null until the first Content-Type line is read.
     */
    private String docType;
    private ImportDocument next;

    public IBankDocumentReader(File input) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(input), ENCODING));
    }

    public boolean hasDocument() throws IOException {
        // Repeated hasDocument calls read nothing new while a document is buffered.
        if (next == null) {
            next = readDocument();
        }
        return next != null;
    }

    public ImportDocument nextDocument() throws IOException {
        if (!hasDocument()) {
            return null;
        }
        ImportDocument result = next;
        next = null;
        return result;
    }

    private ImportDocument readDocument() throws IOException {
        ImportDocument document = null;
        String lastKey = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Whitespace-only lines count as blank; they end a document that has started and are
            // skipped otherwise, so runs of blank lines, or blank lines right after a header, do
            // no harm.
            if (line.isEmpty() || line.trim().isEmpty()) {
                if (document != null) {
                    return document;
                }
                continue;
            }
            if (line.startsWith(CONTENT_TYPE + "=")) {
                if (document != null) {
                    // a new section ends the current document
                    String type = line.substring(CONTENT_TYPE.length() + 1).trim();
                    ImportDocument result = document;
                    docType = type;
                    return result;
                }
                docType = line.substring(CONTENT_TYPE.length() + 1).trim();
                continue;
            }
            if (KEY_LINE.matcher(line).matches()) {
                // A key line before any Content-Type line means the file has no section, so it is
                // rejected.
                if (docType == null) {
                    throw new ImportException("Неверный формат файла импорта");
                }
                if (document == null) {
                    document = new ImportDocument(docType);
                }
                int eq = line.indexOf('=');
                // Only the first '=' splits the line, so "A=b=c" gives key A with value "b=c".
                lastKey = line.substring(0, eq);
                document.put(lastKey, line.substring(eq + 1));
            } else if (document != null && lastKey != null) {
                // A line not shaped like KEY=value extends the last field: "PURPOSE=pay" followed
                // by "for goods" gives "pay\nfor goods".
                document.put(lastKey, document.get(lastKey) + "\n" + line);
            } else {
                // A non-key line with no field before it to continue is a format error.
                throw new ImportException("Неверный формат файла импорта");
            }
        }
        // End of file returns the unfinished document, or null when nothing was read.
        return document;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
