/*
 * Describes one field of a document's content and converts its values between the stored typed
 * form and strings. The value type comes from the formatter string through
 * ContentFieldType.byFormater; getTypedValue parses strings into that type and toStringValue
 * renders typed values back, and ContentConverter uses both. Every reader finds the value in the
 * content array by id through getRawValue. ContentFields overrides the list-related methods; here
 * a field is never a list and has no sub-fields.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Поле контента документа. Номер поля (id) - индекс значения в массиве контента; значения хранятся
 * типизированными: дата - Date, число и сумма - BigDecimal, остальное - строка.
 */
public class ContentField {

    /**
     * Position of this field's value in the content array; getRawValue gives null when it is
     * negative or past the array's end.
     */
    private final int id;
    private final String name;
    private final String onlineName;
    private final String description;
    private final boolean required;
    /**
     * Formatter name that picks the value type in getFieldType, e.g. "date" or "amount".
     */
    private final String formater;
    private final String formatRule;
    private final boolean exclude;
    private final Field classField;
    private final boolean restrictChars;
    private final boolean deprecated;

    public ContentField(int id, String name, String onlineName, String description, boolean required, String formater,
                        String formatRule, boolean exclude, Field classField, boolean restrictChars, boolean deprecated) {
        this.id = id;
        this.name = name;
        this.onlineName = onlineName;
        this.description = description;
        this.required = required;
        this.formater = formater;
        this.formatRule = formatRule;
        this.exclude = exclude;
        this.classField = classField;
        this.restrictChars = restrictChars;
        this.deprecated = deprecated;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOnlineName() {
        return onlineName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public String getFormater() {
        return formater;
    }

    public String getFormatRule() {
        return formatRule;
    }

    public boolean isExclude() {
        return exclude;
    }

    public Field getClassField() {
        return classField;
    }

    public boolean isRestrictChars() {
        return restrictChars;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public ContentFieldType getFieldType() {
        return ContentFieldType.byFormater(formater);
    }

    public boolean isListField() {
        return false;
    }

    public List<ContentField> getFields() {
        return Collections.emptyList();
    }

    /**
     * Строка в значение типа поля; пустая строка дает null.
     *
     * @throws IllegalArgumentException если строка не соответствует типу поля
     */
    public Object getTypedValue(String value) {
        // Empty input: a string field keeps it as given (null stays null, "" stays ""), while any
        // other type gets null.
        if (value == null || value.isEmpty()) {
            return getFieldType() == ContentFieldType.TFT_STRING ? value : null;
        }
        // Dates and numbers are parsed by DateUtils and NumberUtils; a long is trimmed first, so "
        // 42 " gives 42L, while "4x" throws NumberFormatException.
        switch (getFieldType()) {
            case TFT_DATE:
                return DateUtils.parseTimestamp(value, true);
            case TFT_NUMBER:
                return NumberUtils.parseBigDecimal(value);
            case TFT_LONG:
                return Long.valueOf(value.trim());
            default:
                return value;
        }
    }

    /**
     * Хранимое значение поля в типе поля (строки приводятся через getTypedValue).
     */
    @SuppressWarnings("unchecked")
    public <T> T getExportedValue(Object[] content) {
        // Strings left in the array are typed on the way out; values already stored as Date,
        // BigDecimal or other objects pass through unchanged.
        Object value = getRawValue(content);
        return (T) (value instanceof String ? getTypedValue((String) value) : value);
    }

    public String getStringValue(Object[] content) {
        return toStringValue(getRawValue(content));
    }

    Object getRawValue(Object[] content) {
        // Tolerates a null or too short array, so a field whose id lies beyond the array reads as
        // null instead of throwing.
        return content == null || id < 0 || id >= content.length ? null : content[id];
    }

    static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        // A Date uses DateUtils.formatDate and a BigDecimal uses toPlainString, so 1E+3 becomes
        // "1000" rather than scientific notation; anything else uses toString.
        if (value instanceof Date) {
            return DateUtils.formatDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
