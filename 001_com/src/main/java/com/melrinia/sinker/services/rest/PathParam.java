/*
 * Names a {name} path segment; ServiceProcessor URL-decodes it and converts it to the parameter
 * type.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Параметр берется из сегмента пути {имя}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface PathParam {
    String value();
}
