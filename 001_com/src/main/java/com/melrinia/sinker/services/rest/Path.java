/*
 * ServiceProcessor joins class and method values with "/" and drops empty segments, so extra
 * slashes don't matter.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Путь сервиса (на классе) или его метода; может содержать параметры {имя}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Path {
    String value();
}
