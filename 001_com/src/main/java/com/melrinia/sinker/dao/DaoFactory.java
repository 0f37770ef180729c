/*
 * Caches one proxy per interface and per Database identity in DAOS, guarded by synchronizing on
 * the map. Each proxy's DaoHandler owns a CommonVelnovioDao over the same pw. invoke dispatches in
 * a fixed order: Object methods, then ICommonVelnovioDao, then default methods, then @DaoMethod
 * queries. query turns the parameter annotations into criteria, appends the method's fixed query,
 * runs it and shapes the rows into the declared return type.
 */
package com.melrinia.sinker.dao;

import __.Database;
import __.pU;
import __.pw;
import __.px;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the DAO of an interface over a database: a proxy that runs the @DaoMethod methods as
 * queries, hands the ICommonVelnovioDao methods to CommonVelnovioDao and runs the default methods
 * as written. One DAO per interface and database is kept until removeAllProxyDao.
 */
public class DaoFactory {

	/**
	 * IdentityHashMap, so two distinct Database objects for the same file get separate proxies.
	 */
	private static final Map<Database, Map<Class<?>, Object>> DAOS = new IdentityHashMap<Database, Map<Class<?>, Object>>();

	private DaoFactory() {
	}

	public static <T> T createDao(Class<T> daoClass, Database database) {
		synchronized (DAOS) {
			Map<Class<?>, Object> daos = DAOS.get(database);
			if (daos == null) {
				daos = new HashMap<Class<?>, Object>();
				DAOS.put(database, daos);
			}
			Object dao = daos.get(daoClass);
			if (dao == null) {
				// The Database is cast to pw, so a Database that is not a pw fails here with
				// ClassCastException.
				dao = Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[] { daoClass }, new DaoHandler((pw) database));
				daos.put(daoClass, dao);
			}
			return daoClass.cast(dao);
		}
	}

	public static void removeAllProxyDao(Database database) {
		synchronized (DAOS) {
			// Only the cache entry is removed. Proxies already handed out keep their handler and
			// pw and still work, and the next createDao builds fresh ones.
			DAOS.remove(database);
		}
	}

	private static class DaoHandler implements InvocationHandler {

		private final pw db;
		private final CommonVelnovioDao common;

		DaoHandler(pw db) {
			this.db = db;
			this.common = new CommonVelnovioDao(db);
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			// A proxy's equals, hashCode and toString also arrive at invoke, so they are answered
			// here rather than forwarded; equality is identity of the proxy.
			if (m.getDeclaringClass() == Object.class) {
				if (m.getName().equals("equals"))
					return proxy == args[0];
				if (m.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				return m.getDeclaringClass().getSimpleName() + "[" + db + "]";
			}
			if (m.getDeclaringClass() == ICommonVelnovioDao.class) {
				try {
					return m.invoke(common, args);
				} catch (InvocationTargetException e) {
					// Unwrapped, so callers see the px or runtime exception that CommonVelnovioDao
					// threw rather than a reflection wrapper.
					throw e.getCause();
				}
			}
			// Checked after ICommonVelnovioDao, so that interface's methods always go to
			// CommonVelnovioDao. invokeDefault runs the interface body against the proxy, and any
			// calls it makes come back through invoke.
			if (m.isDefault())
				return InvocationHandler.invokeDefault(proxy, m, args);
			DaoMethod dm = m.getAnnotation(DaoMethod.class);
			if (dm == null)
				throw new UnsupportedOperationException("Метод DAO без описания запроса: " + m);
			return query(m, dm, args);
		}

		private Object query(Method m, DaoMethod dm, Object[] args) throws px {
			ObjectQueryBuilder qb = new ObjectQueryBuilder();
			Class<?> orm = dm.orm();
			Annotation[][] annotations = m.getParameterAnnotations();
			// Criteria are added in parameter order, and one parameter may carry several
			// annotations. Example: @Params with {"A", 5} binds "A" to {0} and 5 to {1}; a null
			// array binds nothing.
			for (int i = 0; i < annotations.length; i++) {
				for (Annotation a : annotations[i]) {
					if (a instanceof Filter) {
						qb.addCriterion((Filter) a, args[i], false);
					} else if (a instanceof Query) {
						qb.criterion((String) args[i]);
					} else if (a instanceof Params) {
						Object[] values = (Object[]) args[i];
						for (int j = 0; values != null && j < values.length; j++)
							qb.addCriterion(new IndexFilter(j), values[j], false);
					} else if (a instanceof Orm) {
						// An @Orm argument replaces dm.orm() for this call only.
						orm = (Class<?>) args[i];
					}
				}
			}
			// The fixed query text is appended after all parameter criteria.
			qb.criterion(dm.query());
			pU q = qb.build(dm.detached(), orm);
			Class<?> rt = m.getReturnType();
			switch (dm.type()) {
				case DaoMethod.COUNT:
					return number(db.count(q), rt);
				case DaoMethod.DELETE:
					return number(db.delete(q), rt);
				default:
					List<Object> list = db.select(q);
					// Sorting happens in memory after the select, and the comparator reads field
					// values by reflection on each comparison.
					if (dm.orderBy().length > 0)
						list.sort(comparator(dm.orderBy()));
					return result(list, rt);
			}
		}

		/**
		 * Return types other than long, Long, int and Integer get null.
		 */
		private static Object number(int n, Class<?> rt) {
			if (rt == long.class || rt == Long.class)
				return (long) n;
			if (rt == int.class || rt == Integer.class)
				return n;
			return null;
		}

		private static Object result(List<Object> list, Class<?> rt) {
			if (rt == void.class)
				return null;
			// List, Collection and other supertypes of ArrayList receive a fresh copy of the rows.
			if (rt.isAssignableFrom(ArrayList.class))
				return new ArrayList<Object>(list);
			if (rt.isArray()) {
				// Elements are copied one by one; a row that is not of the component type makes
				// Array.set throw IllegalArgumentException.
				Object array = Array.newInstance(rt.getComponentType(), list.size());
				for (int i = 0; i < list.size(); i++)
					Array.set(array, i, list.get(i));
				return array;
			}
			if (rt == boolean.class || rt == Boolean.class)
				return !list.isEmpty();
			// Primitive long or int gives the row count; any other type gets the first row, or
			// null when nothing matched.
			if (rt == long.class || rt == int.class)
				return number(list.size(), rt);
			return list.isEmpty() ? null : list.get(0);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Comparator<Object> comparator(String[] fields) {
			Comparator<Object> result = null;
			for (String f : fields) {
				// Example: {"-date", "number"} sorts by date descending, then by number ascending.
				// reversed flips the null order too, so null dates come last.
				boolean desc = f.startsWith("-");
				String name = desc ? f.substring(1) : f;
				// Field values must be Comparable, or the sort throws ClassCastException; before
				// any reversal, nulls sort first.
				Comparator<Object> c = Comparator.comparing(o -> (Comparable) fieldValue(o, name),
						Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
				if (desc)
					c = c.reversed();
				result = result == null ? c : result.thenComparing(c);
			}
			return result;
		}

		private static Object fieldValue(Object o, String name) {
			// Walks up from the runtime class, so a subclass field shadows a superclass field of
			// the same name; private fields are read via setAccessible.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			throw new IllegalArgumentException("Нет поля " + name + " в " + o.getClass().getName());
		}
	}

	/** A @Filter that binds a value to {index} of the query text. */
	@SuppressWarnings("all")
	private static class IndexFilter implements Filter {

		private final int index;

		IndexFilter(int index) {
			this.index = index;
		}

		public String value() {
			return "";
		}

		public String operation() {
			return "==";
		}

		public boolean optional() {
			return true;
		}

		public int index() {
			return index;
		}

		public Class<? extends Annotation> annotationType() {
			return Filter.class;
		}
	}
}
