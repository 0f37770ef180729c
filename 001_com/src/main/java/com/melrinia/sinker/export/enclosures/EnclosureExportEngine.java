/*
 * Serializes one persistent document as key=value text, using the field order of its content
 * definition. Along the way it collects the signing key ids for the caller. Every line goes
 * through writeLine, so each one ends with CRLF and is encoded in windows-1251.
 */
package com.melrinia.sinker.export.enclosures;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one statement enclosure as IBANK2-format text (Windows-1251, CRLF): a Content-Type line,
 * an empty line, then FIELD=value for every filled field in the order of the document definition.
 */
public class EnclosureExportEngine {

    private static final Charset CHARSET = Charset.forName("windows-1251");

    /**
     * @return ids of the keys that signed the enclosure (fields named KEY_ID or ending in _KEY_ID)
     */
    public List<String> export(PersistentDocument doc, OutputStream outputStream) throws IOException {
        ContentMeta meta = ContentConverter.getDocDef(doc.getType());
        Object[] values = doc.getContent();
        List<String> keyIds = new ArrayList<>();
        writeLine(outputStream, "Content-Type=" + doc.getType());
        writeLine(outputStream, "");
        for (ContentField field : meta.getFields()) {
            String name = field.getName();
            String value = meta.getStringValue(name, values);
            // Null and empty values produce no line at all, so the output lists only filled
            // fields.
            if (value == null || value.isEmpty()) {
                continue;
            }
            // Line breaks inside a value become spaces, so each field stays on one line; "A\r\nB"
            // is written as "A B".
            writeLine(outputStream, name + "=" + value.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
            // Ids are trimmed and kept once each, in the order they are first met.
            if ((name.equals("KEY_ID") || name.endsWith("_KEY_ID")) && !keyIds.contains(value.trim())) {
                keyIds.add(value.trim());
            }
        }
        outputStream.flush();
        return keyIds;
    }

    private static void writeLine(OutputStream outputStream, String line) throws IOException {
        outputStream.write((line + "\r\n").getBytes(CHARSET));
    }
}
