/*
 * Describes the fields of one document type: field info by path or by meta-section name,
 * formatters, and whether attachments and drafts exist.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfField;

import java.text.Format;
import java.text.ParseException;
import java.util.Map;

/**
 * Описание полей типа документа.
 */
public interface IFieldMetaSource {

    boolean isValid();

    String getDocType();

    InfField getFieldInfo(String path);

    InfField getFieldInfoByMetaName(String metaSectionFieldName);

    Format getFormatter(InfField field) throws ParseException;

    boolean hasAttachments();

    boolean hasDrafts();

    String getStringValue(Map<?, ?> map, String key);
}
