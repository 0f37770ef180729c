// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import com.velnovio.BusinessObject;

import java.util.List;

/** A handle on a database file; handles on one file share its Store, which stays open while any is. */
final class DatabaseHandle implements pw {

	private final String name;
	private final Store store;
	/**
	 * A DatabaseAdmin handle doesn't create a missing file when it opens: reading it is refused,
	 * and only a save (a copy into a new database) creates it.
	 */
	private final boolean admin;
	private boolean open;
	private boolean stored;

	DatabaseHandle(String name, boolean admin) {
		this.name = name;
		this.store = Store.of(name);
		this.admin = admin;
	}

	private Store store() throws px {
		if (!open)
			throw new px("БД " + name + " не открыта");
		if (!stored)
			throw new px("БД " + name + " не найдена");
		return store;
	}

	@Override
	public synchronized void b() throws px {
		if (!open) {
			if (!admin || store.file.exists()) {
				store.open();
				stored = true;
			}
			open = true;
		}
	}

	@Override
	public synchronized void c() throws px {
		if (open) {
			open = false;
			if (stored) {
				stored = false;
				store.close();
			}
		}
	}

	@Override
	public void e() throws px {
		store().shrink();
	}

	@Override
	public void open() throws px {
		b();
	}

	@Override
	public void close() throws px {
		c();
	}

	@Override
	public void shrink() throws px {
		e();
	}

	@Override
	public boolean b_4() {
		return store.file.exists();
	}

	@Override
	public boolean a_8() {
		return open;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DatabaseInfo getInfo() throws px {
		return store().info();
	}

	@Override
	public ObjectList select(ObjectQuery query) throws px {
		// the utility's copy of a schema the database doesn't hold is refused
		if (admin && !store().existsSchema(query.schema))
			throw new px("Схема " + query.schema + " не найдена в БД " + name);
		return new ObjectList(store().selectStored(query));
	}

	@Override
	public synchronized void save(BusinessObject obj) throws px {
		if (open && !stored) {
			store.open();
			stored = true;
		}
		if (obj instanceof StoredObject)
			store().save((StoredObject) obj);
		else if (getOid(obj) != null && store().load(null, getOid(obj), true) != null)
			update(obj);
		else
			insert(obj);
	}

	@Override
	public void truncate(ObjectQuery query) throws px {
		store().delete(query);
	}

	@Override
	public void a(Class<?> cls, String field, boolean unique) throws px {
		store().index(cls, field, unique);
	}

	@Override
	public void a(Class<?> cls, String field) throws px {
		store().index(cls, field, false);
	}

	@Override
	public void a(Long oid, Object obj) throws px {
		store().update(oid, obj);
	}

	@Override
	public boolean existsSchema(String className) throws px {
		return store().existsSchema(className);
	}

	@Override
	public void createSchema(Class<?> cls) throws px {
		store().createSchema(cls.getName());
	}

	@Override
	public void deleteSchema(String className) throws px {
		store().deleteSchema(className);
	}

	@Override
	public Long insert(Object obj) throws px {
		return store().insert(obj);
	}

	@Override
	public void update(Object obj) throws px {
		store().update(getOid(obj), obj);
	}

	@Override
	public boolean delete(Long oid) throws px {
		return store().delete(oid);
	}

	@Override
	public int delete(pU query) throws px {
		return store().delete(query);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T load(Class<T> cls, Long oid, boolean detached) throws px {
		return (T) store().load(cls == null ? null : cls.getName(), oid, detached);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> select(pU query) throws px {
		return (List<T>) store().select(query);
	}

	@Override
	public int count(pU query) throws px {
		return store().count(query);
	}

	@Override
	public Long getOid(Object obj) {
		return Store.oidOf(obj);
	}

	@Override
	public String toString() {
		return name;
	}
}
