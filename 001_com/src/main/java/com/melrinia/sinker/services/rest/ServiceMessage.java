/*
 * ServiceProcessor reads this from the invoked method and hands it to that call's ServiceLogger;
 * empty templates skip those lines.
 */
package com.melrinia.sinker.services.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание метода сервиса для журнала; params и result - шаблоны MessageFormat.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ServiceMessage {
    String message();

    String params() default "";

    String result() default "";
}
