package com.melrinia.sinker.dao;

import __.pw;
import __.px;

import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SystemProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Creates iBank.odb on the first start with what the start reads before the first
 * synchronisation: the RefsMetaInfo row and the system properties, from the resource
 * db-init/iBank.properties (keys "refs.&lt;key&gt;" and "property.&lt;name&gt;").
 */
class DatabaseInitializer {

	static final String IBANK_INIT = "/db-init/iBank.properties";

	private DatabaseInitializer() {
	}

	static void initIBank(pw db) {
		Properties init = new Properties();
		try (InputStream in = DatabaseInitializer.class.getResourceAsStream(IBANK_INIT)) {
			if (in == null)
				throw new IllegalStateException("Не найден ресурс " + IBANK_INIT);
			init.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Не удалось прочитать " + IBANK_INIT, e);
		}
		try {
			db.b();
			try {
				db.createSchema(RefsMetaInfo.class);
				db.createSchema(SystemProperty.class);
				RefsMetaInfo meta = new RefsMetaInfo();
				for (String key : init.stringPropertyNames()) {
					if (key.startsWith("refs.")) {
						meta.refs.set(key.substring(5), init.getProperty(key));
					} else if (key.startsWith("property.")) {
						SystemProperty p = new SystemProperty();
						p.name = key.substring(9);
						p.value = init.getProperty(key);
						db.insert(p);
					}
				}
				db.insert(meta);
			} finally {
				db.c();
			}
		} catch (px e) {
			throw new IllegalStateException("Не удалось создать " + db.getName(), e);
		}
	}
}
