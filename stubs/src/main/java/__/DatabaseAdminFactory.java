// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** Hands out database handles for a database file path. */
public class DatabaseAdminFactory {

	/** Print what the database does (open, shrink) to standard output. */
	public static boolean verbose;

	private DatabaseAdminFactory() {
	}

	public static pw getDatabase(String descr) {
		return new DatabaseHandle(descr, false);
	}

	/**
	 * A handle that is a com.velnovio.DatabaseAdmin (the program's interface, found by name) and a
	 * pw at the same time.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Database> T getDatabaseAdmin(String descr) {
		pw db = new DatabaseHandle(descr, true);
		Class<?> admin;
		try {
			admin = Class.forName("com.velnovio.DatabaseAdmin");
		} catch (ClassNotFoundException e) {
			return (T) db;
		}
		return (T) Proxy.newProxyInstance(admin.getClassLoader(), new Class<?>[] {admin, pw.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "equals": if (m.getParameterCount() == 1) return proxy == args[0]; break;
				case "hashCode": if (m.getParameterCount() == 0) return System.identityHashCode(proxy); break;
				default:
			}
			try {
				return m.invoke(db, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
