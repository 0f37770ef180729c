/*
 * Kinds of document field lists that the Fields annotation refers to through its value.
 */
package com.melrinia.imp.core.phase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Виды списков полей. Списки регистрируются в контейнере под именами констант.
 */
public enum FieldsType {
    /** удаляемые из документа поля */
    UNUSED_FIELDS,
    /** поля, не проверяемые при валидации */
    EXCLUDED_FOR_VALIDATION_FIELDS,
    /** дополнительно обязательные поля */
    REQUIRED_FOR_VALIDATION_FIELDS;

    /**
     * values() builds a new array on each call, so this read-only list is built once and shared
     * instead.
     */
    public static final List<FieldsType> CACHED_VALUES = Collections.unmodifiableList(Arrays.asList(values()));
}
