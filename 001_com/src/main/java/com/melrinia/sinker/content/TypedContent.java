/*
 * Name-keyed document content that also knows its type and, lazily, its parsed description.
 * Because meta is transient, it is restored on demand through ContentConverter.getDocDef after
 * deserialization or a type change. Field positions and metadata entries are resolved through that
 * description, so both lookups need a known type.
 */
package com.melrinia.sinker.content;

import java.util.LinkedHashMap;

/**
 * Контент документа по именам полей: значения в типе поля, списковые поля - TypedContentList.
 */
public class TypedContent extends LinkedHashMap<String, Object> {

    private String type;
    /**
     * Not serialized; getMeta reloads it from type whenever it is null.
     */
    private transient ContentMeta meta;

    public TypedContent(String type, ContentMeta meta) {
        this.type = type;
        this.meta = meta;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // Cleared so that the next getMeta loads the new type's description instead of keeping the
        // old one.
        this.meta = null;
    }

    public ContentMeta getMeta() {
        if (meta == null) {
            meta = ContentConverter.getDocDef(type);
        }
        return meta;
    }

    public TypedContentList getListField(String name) {
        // Throws ClassCastException if the value under name is not a TypedContentList.
        return (TypedContentList) get(name);
    }

    /**
     * @param idx номер поля в описании документа (строкой)
     */
    public Object getValueByIdx(String idx) {
        // idx must be a decimal string, or Integer.parseInt throws NumberFormatException; an id
        // with no field gives null.
        ContentField field = getMeta().getField(Integer.parseInt(idx));
        return field == null ? null : get(field.getName());
    }

    /**
     * Значение поля секции метаданных: для ссылки на поле - строковое значение этого поля,
     * иначе постоянное значение; null, если такого поля в секции нет.
     */
    public String getMetaValue(String metaName) {
        MetaSection section = getMeta().getMetaSection();
        MetaSectionField field = section == null ? null : section.getField(metaName);
        if (field == null) {
            return null;
        }
        if (!field.isFieldName()) {
            return field.getValue();
        }
        // The referenced field's value is rendered by toStringValue, so a Date comes back
        // formatted by DateUtils; a field absent from the map gives null.
        return ContentField.toStringValue(get(field.getFieldName()));
    }
}
