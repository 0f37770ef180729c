/*
 * Runtime-retained marker for a field or method that supplies a document field list of the kind
 * given by value.
 */
package com.melrinia.imp.core.phase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Статическое поле или метод со списком полей документа заданного вида.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Fields {
    FieldsType value();
}
