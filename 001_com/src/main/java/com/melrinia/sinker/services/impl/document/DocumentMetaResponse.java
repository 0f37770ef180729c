/*
 * Builds the metadata answer for a document type. Type and description are read from the
 * ContentMeta, describe turns its field list into nested maps, and the meta section, short info
 * and print-form flag are stored as passed. The conversion runs once in the constructor, so the
 * field list is a snapshot taken at construction.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.services.impl.document.model.ShortDocInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Мета-информация документа: секция метаданных, описание полей, краткое описание для списка и
 * наличие печатной формы.
 */
public class DocumentMetaResponse {
    private final String type;
    private final String description;
    private final Map<String, Object> metaSection;
    private final List<Map<String, Object>> fields;
    private final ShortDocInfo shortDocInfo;
    private final boolean hasPrintForm;

    public DocumentMetaResponse(Map<String, Object> metaSection, ContentMeta meta, ShortDocInfo shortDocInfo,
                                boolean hasPrintForm) {
        this.type = meta.getType();
        this.description = meta.getDescription();
        this.metaSection = metaSection;
        this.fields = describe(meta.getFields());
        this.shortDocInfo = shortDocInfo;
        this.hasPrintForm = hasPrintForm;
    }

    /**
     * Walks the fields recursively and builds one LinkedHashMap per field, so keys keep the order
     * they are put in. List fields get a nested "fields" entry built the same way. For example, a
     * list field with two subfields yields a map whose "fields" value is a list of two maps. An
     * empty input list gives an empty result.
     */
    private static List<Map<String, Object>> describe(List<ContentField> contentFields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ContentField field : contentFields) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", field.getId());
            f.put("name", field.getName());
            f.put("onlineName", field.getOnlineName());
            f.put("description", field.getDescription());
            f.put("required", field.isRequired());
            // The keys "formater" and "formaterRule" are spelled as the answer exposes them;
            // renaming them changes the answer's keys.
            f.put("formater", field.getFormater());
            f.put("formaterRule", field.getFormatRule());
            // Non-list fields get no "fields" key at all, rather than an empty list.
            if (field.isListField()) {
                f.put("fields", describe(field.getFields()));
            }
            result.add(f);
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getMetaSection() {
        return metaSection;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public ShortDocInfo getShortDocInfo() {
        return shortDocInfo;
    }

    public boolean isHasPrintForm() {
        return hasPrintForm;
    }
}
