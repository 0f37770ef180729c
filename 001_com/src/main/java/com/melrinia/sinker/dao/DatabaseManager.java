/*
 * Resolves a file name to db/<name> under the working directory, creating the folder when it is
 * missing, and opens it through DatabaseAdminFactory. Only getDatabase runs the first-start setup;
 * getDatabaseAdmin does not.
 */
package com.melrinia.sinker.dao;

import __.DatabaseAdminFactory;
import __.pw;
import __.px;

import com.velnovio.DatabaseAdmin;

import java.io.File;

/**
 * Hands out the databases by file name; the files are in the folder db of the working directory.
 * On the first start db/iBank.odb is created with the data a start needs (see DatabaseInitializer).
 */
public class DatabaseManager {

	public static final String DB_DIR = "db";

	public static final String IBANK_DB = "iBank.odb";

	private DatabaseManager() {
	}

	public static pw getDatabase(String fileName) {
		File file = prepare(fileName);
		pw db = DatabaseAdminFactory.getDatabase(file.getPath());
		// The name is compared ignoring case, so an upper-case IBANK_DB also qualifies. initIBank
		// runs only when db.b_4() returns false, and any IllegalStateException it throws reaches
		// the caller.
		if (IBANK_DB.equalsIgnoreCase(fileName) && !db.b_4())
			DatabaseInitializer.initIBank(db);
		return db;
	}

	public static DatabaseAdmin getDatabaseAdmin(String fileName) throws px {
		return DatabaseAdminFactory.getDatabaseAdmin(prepare(fileName).getPath());
	}

	private static File prepare(String fileName) {
		File dir = new File(DB_DIR);
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, fileName);
	}
}
