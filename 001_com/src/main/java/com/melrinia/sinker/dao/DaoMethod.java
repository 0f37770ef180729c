/*
 * Describes the query that a DAO proxy method runs; DaoFactory reads type, orm, query, orderBy and
 * detached from it on every call.
 */
package com.melrinia.sinker.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DAO interface method that DaoFactory runs as a query over the objects of orm. The
 * parameters give the criteria (@Filter), the query text (@Query), the bound values (@Params) and
 * the class (@Orm). The return type decides the result: a list, an array, a count or one object
 * (the first found, or null).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DaoMethod {

	/** Select the matching objects. */
	int SELECT = 0;
	/** Delete the matching objects; returns how many. */
	int DELETE = 1;
	/** Count the matching objects. */
	int COUNT = 2;

	/**
	 * Any value other than DELETE or COUNT, SELECT included, runs a select.
	 */
	int type() default SELECT;

	/** The class whose objects are queried, unless an @Orm parameter gives it. */
	Class<?> orm() default Object.class;

	/** A fixed criterion appended to the parameter criteria. */
	String query() default "";

	/** Field names to sort the result by, ascending; a leading '-' sorts descending. */
	String[] orderBy() default {};

	/**
	 * Passed unchanged to ObjectQueryBuilder.build, together with the orm class.
	 */
	boolean detached() default true;
}
