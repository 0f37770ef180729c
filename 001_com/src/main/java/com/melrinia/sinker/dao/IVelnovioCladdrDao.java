/*
 * Adds one address-reference query to the common DAO operations.
 */
package com.melrinia.sinker.dao;

import __.px;

import com.melrinia.sinker.core.CladdrObject;

import java.util.List;

/**
 * The DAO over the address reference claddr.odb.
 */
public interface IVelnovioCladdrDao extends ICommonVelnovioDao {

	/**
	 * A null parentCode drops that criterion; type and name always apply, and orm picks the
	 * subclass queried.
	 */
	@DaoMethod
	List<CladdrObject> listCladdrObjects(@Filter(value = "parentCode", optional = true) Long parentCode,
			@Filter("type") String type, @Filter("name") String name, @Orm Class<? extends CladdrObject> orm) throws px;
}
