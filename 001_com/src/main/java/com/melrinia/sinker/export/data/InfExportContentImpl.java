/*
 * Adapts a content definition and its value array to the print exporters' InfExportContent
 * interface. get reads the array slot at the field's id. getList builds a child view for each
 * record of a list field, using that field's record definition. The string form and map form of
 * values are delegated to ContentMeta. Nested views keep the type of their parent.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Print view of stored content values: a value sits at the index of its field id in the
 * definition; list fields hold one value array per record.
 */
class InfExportContentImpl implements InfExportContent {

    protected final String type;
    protected final ContentMeta meta;
    /**
     * The array is indexed by field id. It may be null or shorter than the definition, and get
     * treats both cases as a missing value.
     */
    protected final Object[] values;

    InfExportContentImpl(String type, ContentMeta meta, Object[] values) {
        this.type = type;
        this.meta = meta;
        this.values = values;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Set<String> keySet() {
        return meta.keySet();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <TypedValue> TypedValue get(String name) {
        ContentField field = meta.getField(name);
        // An unknown name, a null array or an id past the end of the array all give null. For
        // example, field id 3 with a 2-element array gives null, not an exception.
        if (field == null || values == null || field.getId() >= values.length) {
            return null;
        }
        // The cast is unchecked, so the caller's expected type is not verified here. A mismatch
        // fails where the caller uses the value.
        return (TypedValue) values[field.getId()];
    }

    @Override
    public InfExportContentList getList(String name) {
        ContentMeta recordMeta = meta.getRecordMeta(name);
        List<InfExportContent> records = new ArrayList<>();
        // A name that is not a list field gives an empty list.
        if (recordMeta != null) {
            // The record count is read once before the loop. Each record view gets the value array
            // that getRecordValues returns for index i.
            for (int i = 0, count = meta.getRecordCount(name, values); i < count; i++) {
                records.add(new InfExportContentImpl(type, recordMeta, meta.getRecordValues(name, i, values)));
            }
        }
        // The records are built eagerly above; this anonymous list only exposes them. Its toList
        // converts each record into a map of its string values.
        return new InfExportContentList() {
            @Override
            public int size() {
                return records.size();
            }

            @Override
            public List<Map<String, String>> toList() {
                List<Map<String, String>> result = new ArrayList<>();
                for (InfExportContent record : records) {
                    // toList uses a HashMap, so its maps do not keep the field order of the
                    // definition.
                    Map<String, String> map = new HashMap<>();
                    for (String key : record.keySet()) {
                        map.put(key, record.getValueByName(key));
                    }
                    result.add(map);
                }
                return result;
            }

            @Override
            public Iterator<InfExportContent> iterator() {
                return records.iterator();
            }
        };
    }

    @Override
    public String getValueByName(String paramName) {
        return meta.getStringValue(paramName, values);
    }

    @Override
    public Map<String, Object> toMap() {
        return meta.toExportMap(values);
    }
}
