/*
 * Builds a filter expression for documents by chaining condition calls and then calling build.
 * Each condition resolves the field name through IFieldMetaSource, so the expression refers to
 * fields by id and not by name. Conditions collect in the shared list in call order, and build
 * only joins what is there.
 */
package com.melrinia.imp.core.query;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IFieldMetaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Строит условие отбора документов в виде "[&lt;id поля&gt;]&gt;='значение'", условия
 * соединяются через " &amp;&amp; ". Условия с пустым значением пропускаются.
 */
public class FilterQueryBuilder {

    private final IFieldMetaSource fieldMetaSource;
    /**
     * Conditions in the order they were added; build on an empty list gives an empty string.
     */
    private final List<String> conditions = new ArrayList<>();

    public FilterQueryBuilder(IFieldMetaSource fieldMetaSource) {
        this.fieldMetaSource = fieldMetaSource;
    }

    public FilterQueryBuilder gte(String field, String value) {
        return add(field, ">=", value);
    }

    public FilterQueryBuilder lte(String field, String value) {
        return add(field, "<=", value);
    }

    public FilterQueryBuilder eq(String field, String value) {
        return add(field, "==", value);
    }

    public FilterQueryBuilder andList(Map<String, String> fields) {
        if (fields != null) {
            // The map's iteration order decides the order of these conditions, and entries with
            // empty values are skipped by add.
            fields.forEach(this::eq);
        }
        return this;
    }

    public String build() {
        return String.join(" && ", conditions);
    }

    private FilterQueryBuilder add(String field, String operation, String value) {
        // Empty values are dropped before the field lookup, so an unknown field paired with an
        // empty value raises no error.
        if (value == null || value.isEmpty()) {
            return this;
        }
        InfField info = fieldMetaSource.getFieldInfo(field);
        if (info == null) {
            // An unknown field stops the whole build, since the exception leaves the builder with
            // only the conditions added before it.
            throw new ImportCoreException("Поле " + field + " отсутствует в описании документа " + fieldMetaSource.getDocType());
        }
        // Backslashes are doubled before quotes are escaped, so the value a'b\ becomes 'a\'b\\'.
        // In the reverse order the backslash added for the quote would be doubled as well.
        conditions.add("[" + info.getId() + "]" + operation + "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
        return this;
    }
}
