/*
 * Marks a DAO method parameter as one query criterion, either on a field or on a slot of the
 * method's query text.
 */
package com.melrinia.sinker.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A criterion on a DAO method parameter: "value operation {n}" with the parameter bound to {n}, or,
 * with index set, the parameter bound to {index} of the method's query text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Filter {

	/** The field path or expression. */
	String value() default "";

	/**
	 * The comparison placed between value and the argument, for example ">=", "!=", "match" or
	 * "has".
	 */
	String operation() default "==";

	/** A null value only drops the criterion. */
	boolean optional() default false;

	/**
	 * -1 means no index; 0 or more binds the argument to {index} instead of a field.
	 */
	int index() default -1;
}
