/*
 * Builds a short text summary of an import document from a resource of per-type templates. Both
 * public methods call makeShortInfo and differ only in the resource path. Each document type maps
 * to a MessageFormat pattern and an ordered list of field names.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.source.ISubjectSource;
import com.melrinia.sinker.Handler;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Реализация интерфейса работы с источником данных по теме документа
 */
public class SubjectSource implements ISubjectSource {

    /**
     * {@inheritDoc}
     */
    @Override
    public String makeShortDocInfo(String document_type, ImportDocument doc) {
        return makeShortInfo(document_type, doc, "handlers/short_doc_info");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String makeShortRefInfo(String document_type, ImportDocument doc) {
        return makeShortInfo(document_type, doc, "handlers/short_ref_info");
    }

    private String makeShortInfo(String document_type, ImportDocument doc, String resource) {
        Map commonResource = Handler.getResource("short_info", resource);
        Map infoDef = (Map) commonResource.get(document_type);
        // A document type with no template gives the fixed "Н/Д" marker instead of a summary.
        if (infoDef == null) {
            return "Н/Д";
        }
        String pattern = (String) infoDef.get("pattern");
        List fields = (List) infoDef.get("fields");
        // Values fill the pattern by position. For fields [A, B] and pattern "{0} / {1}", a value
        // x for A and a missing B give "x / Н/Д".
        String[] strArgs = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            String fieldVal = doc.get(fields.get(i));
            strArgs[i] = fieldVal == null ? "Н/Д" : fieldVal;
        }
        // The array is passed as the varargs argument list.
        return MessageFormat.format(pattern, (Object[]) strArgs);
    }
}
