/*
 * Declares the generic storage operations every DAO shares: checking, creating and dropping
 * schemas, creating keys, and loading, counting, storing and deleting objects by class or oid.
 * Every failure is reported as px.
 */
package com.melrinia.sinker.dao;

import __.pw;
import __.px;

import java.util.List;

/**
 * The operations every DAO has over its database: schemas, keys, and objects by class or oid.
 */
public interface ICommonVelnovioDao {

	pw getDatabase();

	/** The first object of the class (a class holding one row), or null. */
	<T> T load(Class<T> orm) throws px;

	/** The object stored under the oid, of any class, or null. */
	Object load(long oid) throws px;

	<T> List<T> list(Class<T> orm) throws px;

	long count(Class<?> orm) throws px;

	/**
	 * existsSchema and deleteSchema each come as a pair, taking either the class or its name.
	 */
	boolean existsSchema(Class<?> orm) throws px;

	boolean existsSchema(String className) throws px;

	void createSchema(Class<?> orm) throws px;

	void deleteSchema(Class<?> orm) throws px;

	void deleteSchema(String className) throws px;

	void createPrimaryKey(String field, boolean unique, Class<?> orm) throws px;

	/** Stores a new object and returns its oid. */
	Long insertOrm(Object orm) throws px;

	/** Stores the object under its oid; an object without an oid is inserted. */
	void updateOrm(Object orm) throws px;

	void deleteOrm(Long oid) throws px;

	/**
	 * Deletes every object of the class, whereas deleteOrm removes one object by oid.
	 */
	void deleteOrms(Class<?> orm) throws px;
}
