/*
 * Marks bridge methods for BridgeCreator's runtime lookup; muteError skips logging failures, and
 * platformThread runs calls on the JavaFX thread.
 */
package com.melrinia.pc_banking.engine.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgeMethod {

    boolean muteError() default false;

    boolean platformThread() default false;
}
