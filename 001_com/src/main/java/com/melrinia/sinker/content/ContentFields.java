/*
 * List-valued field: its slot in the content array holds an array of records, each a positional
 * array read by the sub-fields in fields. It reports itself as a list with TFT_LIST and exposes
 * its sub-fields, so ContentConverter recurses into records instead of typing one value.
 */
package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Списковое (табличное) поле: значение - массив записей, каждая запись - массив значений полей fields.
 */
public class ContentFields extends ContentField {

    private final List<ContentField> fields;

    public ContentFields(int id, String name, String description, boolean required, boolean deprecated,
                         List<ContentField> fields) {
        // The online name is the lower-cased name and the formatter is "list"; there is no format
        // rule or class field.
        super(id, name, name.toLowerCase(), description, required, "list", null, false, null, false, deprecated);
        this.fields = fields;
    }

    @Override
    public boolean isListField() {
        return true;
    }

    @Override
    public List<ContentField> getFields() {
        return fields;
    }

    @Override
    public ContentFieldType getFieldType() {
        return ContentFieldType.TFT_LIST;
    }

    @Override
    public Object getTypedValue(String value) {
        // A list has no single string form, so text never yields a value here; the converters
        // build records themselves.
        return null;
    }

    /**
     * @return список записей "имя поля - значение"
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getExportedValue(Object[] content) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object value = getRawValue(content);
        // A non-array slot gives an empty list; a record that is not an array gives a row with
        // every field null.
        if (value instanceof Object[]) {
            for (Object record : (Object[]) value) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (ContentField field : fields) {
                    row.put(field.getName(), record instanceof Object[] ? field.getExportedValue((Object[]) record) : null);
                }
                result.add(row);
            }
        }
        return (T) result;
    }

    /**
     * @return число записей
     */
    @Override
    public String getStringValue(Object[] content) {
        Object value = getRawValue(content);
        // The count as text: a slot with three records gives "3"; a missing or non-array slot
        // gives null.
        return value instanceof Object[] ? String.valueOf(((Object[]) value).length) : null;
    }
}
