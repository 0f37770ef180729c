/*
 * On a BeanParam field, this name is looked up in the query string first, then in a JSON-object
 * body.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Параметр (или поле BeanParam) берется из строки запроса.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface QueryParam {
    String value();
}
