/*
 * Runtime-retained marker for a document preparation method. It names the phase the method belongs
 * to and, through strategy, where it runs against the base phase.
 */
package com.melrinia.imp.core.phase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Метод фазы. Фаза задается либо value, либо phase; по умолчанию метод выполняется после базовой
 * фазы.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Phase {
    PrepareContentPhase value() default PrepareContentPhase.PREPARE_CONTENT_PHASE;

    PrepareContentPhase phase() default PrepareContentPhase.PREPARE_CONTENT_PHASE;

    /**
     * AFTER_STRATEGY is used when a method sets no strategy.
     */
    PrepareContentPhaseStrategy strategy() default PrepareContentPhaseStrategy.AFTER_STRATEGY;
}
