/*
 * Named metadata entries of a document type, each either a reference to a document field or a
 * constant. fromMap builds a section from the parsed doc/meta resource, and
 * TypedContent.getMetaValue looks entries up by name and resolves them against a document.
 */
package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Секция метаданных документа ("number", "date", "account", "sign_category", "hasAttachments"...).
 * Описание приходит ресурсом doc/meta модуля документа: {"имя": {"fieldName": "ПОЛЕ"}} - ссылка на
 * поле документа, {"имя": {"value": "..."}} или {"имя": "..."} - постоянное значение.
 */
public class MetaSection {

    /**
     * Shared instance with no entries, returned for a missing or empty description.
     */
    public static final MetaSection EMPTY_SECTION = new MetaSection(Collections.<MetaSectionField>emptyList());

    /**
     * Keeps the source order; a repeated name keeps the last entry.
     */
    private final Map<String, MetaSectionField> fields = new LinkedHashMap<>();

    public MetaSection(List<MetaSectionField> fields) {
        for (MetaSectionField field : fields) {
            this.fields.put(field.getName(), field);
        }
    }

    public static MetaSection fromMap(Map<?, ?> meta) {
        if (meta == null || meta.isEmpty()) {
            return EMPTY_SECTION;
        }
        List<MetaSectionField> fields = new ArrayList<>();
        for (Map.Entry<?, ?> entry : meta.entrySet()) {
            // Keys of any type become names through String.valueOf.
            String name = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                // An object entry may carry fieldName, value, both or neither; either one missing
                // becomes null.
                Object fieldName = ((Map<?, ?>) value).get("fieldName");
                Object constant = ((Map<?, ?>) value).get("value");
                fields.add(new MetaSectionField(name, fieldName == null ? null : fieldName.toString(),
                        constant == null ? null : constant.toString()));
            } else {
                // A plain value such as "hasAttachments": "true" becomes a constant; a JSON null
                // gives a null constant.
                fields.add(new MetaSectionField(name, null, value == null ? null : value.toString()));
            }
        }
        return new MetaSection(fields);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public MetaSectionField getField(String name) {
        return fields.get(name);
    }

    public List<MetaSectionField> getFields() {
        // Returns a copy, so changes to the returned list leave the section untouched.
        return new ArrayList<>(fields.values());
    }
}
