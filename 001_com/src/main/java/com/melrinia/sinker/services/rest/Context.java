/*
 * Marks a parameter ServiceProcessor fills from context: a new DAO by name, or the call's
 * ServiceLogger.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Параметр контекста: "client_dao", "ibank_dao" или ServiceLogger.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Context {
    String value() default "";
}
