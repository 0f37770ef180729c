package com.melrinia.sinker.dao;

/**
 * The DAO over the address reference claddr.odb.
 */
public interface IVelnovioCladdrDao extends ICommonVelnovioDao {
}
