/*
 * Holds an import document as an insertion-ordered string map plus an optional document type. Its
 * helpers treat null and empty values alike and collect attachment names from keys under
 * ATTACHMENTS_PREFIX.
 */
package com.melrinia.imp.core.document;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImportDocument extends LinkedHashMap<String, String> {

    /**
     * Null when built with the no-argument constructor.
     */
    private String docType;

    public ImportDocument() {
        this(null);
    }

    public ImportDocument(String docType) {
        this.docType = docType;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * Returns defaultValue both for a missing key and for an empty string value.
     */
    public String get(String key, String defaultValue) {
        String result = get(key);
        return isEmpty(result) ? defaultValue : result;
    }

    public ImportDocumentList getListField(String fieldName) {
        return new ImportDocumentList(fieldName, this);
    }

    public Set<String> getAttachments() {
        Set<String> result = new LinkedHashSet<>();

        // Iteration follows insertion order, and the LinkedHashSet drops duplicate names while
        // keeping first-seen order.
        for (String key : keySet()) {
            if (key.startsWith(ATTACHMENTS_PREFIX)) {
                String name = get(key, "");
                if (!name.isEmpty()) {
                    // Backslashes become forward slashes, e.g. dir\file.txt becomes dir/file.txt.
                    name = name.replace("\n", "\\n").replace("\\", "/");
                    result.add(name);
                }
            }
        }

        return  result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static final String ATTACHMENTS_PREFIX = "ATTACHMENTS.";
}
