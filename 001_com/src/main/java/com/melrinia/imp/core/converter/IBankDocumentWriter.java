/*
 * Writes documents in the layout IBankDocumentReader parses. docType remembers the last section,
 * so consecutive documents of one type share a single Content-Type header. The caller must close
 * the writer to flush and release the file.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.document.ImportDocument;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Пишет документы во внутреннем формате IBANK2 (см. {@link IBankDocumentReader}). Секция
 * Content-Type начинается при смене типа документа; пустые значения не пишутся.
 */
public class IBankDocumentWriter implements AutoCloseable {

    private final PrintWriter output;
    private String docType;

    public IBankDocumentWriter(File output) throws IOException {
        this.output = new PrintWriter(output, IBankDocumentReader.ENCODING);
    }

    public void write(ImportDocument document) {
        // For types a, a, b the output is: header a, blank, fields, blank, fields, blank, blank,
        // header b, blank, fields; the reader skips the extra blank lines.
        if (docType == null || !docType.equals(document.getDocType())) {
            if (docType != null) {
                output.println();
            }
            docType = document.getDocType();
            output.println("Content-Type=" + docType);
        }
        output.println();
        for (Map.Entry<String, String> entry : document.entrySet()) {
            // Null and empty values are left out, so reading the file back gives no such keys.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                output.println(entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    @Override
    public void close() {
        output.close();
    }
}
