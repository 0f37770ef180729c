/*
 * Reads the resource once, then, between db.b() and db.c(), creates three schemas and inserts one
 * row per property or template key plus a single RefsMetaInfo. Resource problems raise
 * IllegalStateException before anything is written to db; a px from db is wrapped together with
 * the database name.
 */
package com.melrinia.sinker.dao;

import __.pw;
import __.px;

import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.XLSTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Creates iBank.odb on the first start with what the start reads before the first
 * synchronisation: the RefsMetaInfo row and the system properties, from the resource
 * db-init/iBank.properties (keys "refs.&lt;key&gt;" and "property.&lt;name&gt;"), and the XLS
 * templates of the machine exports (keys "template.&lt;name&gt;", the file in db-init).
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
			// Read as UTF-8 through a reader; Properties.load on a raw stream would use ISO-8859-1
			// and garble Cyrillic values.
			init.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Не удалось прочитать " + IBANK_INIT, e);
		}
		try {
			// db.c() sits in finally, so it always follows db.b(), even when a schema step, an
			// insert or a template read fails.
			db.b();
			try {
				db.createSchema(RefsMetaInfo.class);
				db.createSchema(SystemProperty.class);
				db.createSchema(XLSTemplate.class);
				RefsMetaInfo meta = new RefsMetaInfo();
				// The substrings follow the prefix lengths: "refs." is 5 characters, "property."
				// and "template." are 9, so "refs.launch" sets the key launch. Keys with other
				// prefixes are ignored, and the iteration order is unspecified.
				for (String key : init.stringPropertyNames()) {
					if (key.startsWith("refs.")) {
						meta.refs.set(key.substring(5), init.getProperty(key));
					} else if (key.startsWith("property.")) {
						SystemProperty p = new SystemProperty();
						p.name = key.substring(9);
						p.value = init.getProperty(key);
						db.insert(p);
					} else if (key.startsWith("template.")) {
						XLSTemplate t = new XLSTemplate();
						t.name = key.substring(9);
						t.appName = "Thoth";
						t.content = readTemplate(init.getProperty(key));
						db.insert(t);
					}
				}
				// Inserted after the loop, so every refs.* key lands in this one row.
				db.insert(meta);
			} finally {
				db.c();
			}
		} catch (px e) {
			throw new IllegalStateException("Не удалось создать " + db.getName(), e);
		}
	}

	private static byte[] readTemplate(String file) {
		// The property value is a file name under /db-init/, so template.x=x.xls reads
		// /db-init/x.xls; a missing file throws IllegalStateException.
		try (InputStream in = DatabaseInitializer.class.getResourceAsStream("/db-init/" + file)) {
			if (in == null)
				throw new IllegalStateException("Не найден ресурс /db-init/" + file);
			return in.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException("Не удалось прочитать /db-init/" + file, e);
		}
	}
}
