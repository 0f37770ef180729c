/*
 * Runtime-retained marker for parameters and fields that must be neither null nor empty; message
 * carries the error text, with a fixed default that users may override.
 */
package com.melrinia.sinker.services.rest.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Значение не может быть null или пустым (строка, коллекция, map, массив).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface NotEmpty {
    String message() default "Не задано обязательное значение";
}
