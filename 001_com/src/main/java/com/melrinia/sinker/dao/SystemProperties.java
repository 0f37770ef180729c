/*
 * Gives static access to system properties through a DAO created in init. Every other method calls
 * that DAO, so init must run first or those methods fail with a NullPointerException on the unset
 * field. The typed loaders return the given default when the property or its value is missing.
 */
package com.melrinia.sinker.dao;

import __.px;

import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.util.log.TraceLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemProperties {
	
	interface ISystemPropertiesVelnovioDao extends ICommonVelnovioDao {
		
		@DaoMethod(type = 0, orm = SystemProperty.class)
		List<SystemProperty> listSystemProperty(@Filter(value="name") String... names) throws px;
		
		@DaoMethod(type = 0, orm = SystemProperty.class)
		SystemProperty loadSystemProperty(@Filter(value="name") String name) throws px;
	}
	
	/**
	 * Shared by all callers and replaced on each init.
	 */
	private static ISystemPropertiesVelnovioDao systemPropertiesDao;
	
	private SystemProperties() {
	}
	
	/**
	 * When a log is given, every stored property is written as name=value right after the DAO is
	 * created. Calling list with no names passes an empty array as the filter.
	 */
	public static void init(IVelnovioDao dao, TraceLog log) throws px {
		systemPropertiesDao = (ISystemPropertiesVelnovioDao) DaoFactory.createDao(ISystemPropertiesVelnovioDao.class, dao.getDatabase());
		if (log != null) {
			for (SystemProperty sp : list()) {
				log.write(sp.name + "=" + sp.value);
			}
		}
	}
	
	public static void delete() throws px {
		systemPropertiesDao.deleteOrms(SystemProperty.class);
	}
	
	public static List<SystemProperty> list(String... names) throws px {
		return systemPropertiesDao.listSystemProperty(names);
	}
	
	public static SystemProperty load(String name) throws px {
		return systemPropertiesDao.loadSystemProperty(name);
	}
	
	public static String load(String name, String defaultVal) throws px {
		SystemProperty p = systemPropertiesDao.loadSystemProperty(name);
		if ((p == null) || (p.value == null)) return defaultVal;
		return p.value;
	}
	
	public static boolean loadBoolean(String name, boolean defaultVal) throws px {
		SystemProperty p = systemPropertiesDao.loadSystemProperty(name);
		if ((p == null) || (p.value == null)) return defaultVal;
		// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
		// false, not the default.
		return Boolean.valueOf(p.value);
	}
	
	public static int loadInt(String name, int defaultVal) throws px {
		SystemProperty p = systemPropertiesDao.loadSystemProperty(name);
		if ((p == null) || (p.value == null)) return defaultVal;
		// A non-numeric value throws NumberFormatException rather than returning the default.
		return Integer.valueOf(p.value);
	}
	
	public static Map<String, String> map(String... names) throws px {
		Map<String, String> m = new HashMap<String, String>();
		for (SystemProperty sp : list(names)) {
			// If two properties share a name, the later one in the list wins.
			m.put(sp.name, sp.value);
		}
		return m;
	}
}
