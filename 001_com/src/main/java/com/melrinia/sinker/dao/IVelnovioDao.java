package com.melrinia.sinker.dao;

/**
 * The DAO over iBank.odb and the client databases.
 */
public interface IVelnovioDao extends ICommonVelnovioDao {
}
