/*
 * Implements ICommonVelnovioDao by passing each call to the pw it holds. list, count and
 * deleteOrms all use the same pU over the whole class. updateOrm chooses between insert and update
 * itself.
 */
package com.melrinia.sinker.dao;

import __.pU;
import __.pw;
import __.px;

import java.util.List;

/**
 * ICommonVelnovioDao over one database; the DAO proxies hand these methods to it.
 */
class CommonVelnovioDao implements ICommonVelnovioDao {

	private final pw db;

	CommonVelnovioDao(pw db) {
		this.db = db;
	}

	@Override
	public pw getDatabase() {
		return db;
	}

	@Override
	public <T> T load(Class<T> orm) throws px {
		List<T> list = list(orm);
		// Selects every row of the class and takes the first, so it suits tables kept to one row;
		// an empty table gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public Object load(long oid) throws px {
		return db.load(null, oid, true);
	}

	@Override
	public <T> List<T> list(Class<T> orm) throws px {
		return db.select(new pU(orm, null, true));
	}

	@Override
	public long count(Class<?> orm) throws px {
		return db.count(new pU(orm, null, true));
	}

	@Override
	public boolean existsSchema(Class<?> orm) throws px {
		return db.existsSchema(orm.getName());
	}

	@Override
	public boolean existsSchema(String className) throws px {
		return db.existsSchema(className);
	}

	@Override
	public void createSchema(Class<?> orm) throws px {
		db.createSchema(orm);
	}

	@Override
	public void deleteSchema(Class<?> orm) throws px {
		db.deleteSchema(orm.getName());
	}

	@Override
	public void deleteSchema(String className) throws px {
		db.deleteSchema(className);
	}

	@Override
	public void createPrimaryKey(String field, boolean unique, Class<?> orm) throws px {
		// The arguments are reordered: the interface takes field, unique, orm, while db.a takes
		// orm, field, unique.
		db.a(orm, field, unique);
	}

	@Override
	public Long insertOrm(Object orm) throws px {
		return db.insert(orm);
	}

	@Override
	public void updateOrm(Object orm) throws px {
		// When db.getOid returns null the object is inserted, otherwise it is updated, so callers
		// can save new and loaded objects the same way.
		if (db.getOid(orm) == null)
			db.insert(orm);
		else
			db.update(orm);
	}

	@Override
	public void deleteOrm(Long oid) throws px {
		db.delete(oid);
	}

	@Override
	public void deleteOrms(Class<?> orm) throws px {
		db.delete(new pU(orm, null, true));
	}
}
