/*
 * Rebuilds claddr.odb from scratch. It deletes the old file, opens the database through
 * DatabaseManager, calls b() on it, and inserts one object per data line through the DAO, calling
 * c() in finally. Each line's first field picks the Claddr class by reflection, and the remaining
 * fields fill the object.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import __.pw;

import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioCladdrDao;

/**
 * Build step: writes the address classifier db/claddr.odb of the distribution (it runs in the
 * distribution folder) from a text file, through the program's DatabaseManager and DAO. A line is
 * level (the class Claddr&lt;level&gt;),code,parent code,type,name,postal indexes separated by ";";
 * "#" starts a comment line.
 * Usage: java -cp &lt;the program's classpath&gt; CladdrBuilder.java &lt;claddr.csv&gt;
 */
public class CladdrBuilder {

	public static void main(String[] args) throws Exception {
		// The old file is removed first, so rows are never added to an earlier database.
		Files.deleteIfExists(Paths.get(DatabaseManager.DB_DIR, "claddr.odb"));
		pw db = DatabaseManager.getDatabase("claddr.odb");
		db.b();
		try {
			IVelnovioCladdrDao dao = DaoFactory.createDao(IVelnovioCladdrDao.class, db);
			for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				// A limit of -1 keeps trailing empty fields, so "2,12,1,t,n," gives six fields
				// with f[5] = "" instead of five.
				String[] f = line.split(",", -1);
				// A first field of "2" loads com.melrinia.sinker.core.Claddr2, which needs a
				// no-argument constructor and must be a CladdrObject, or the cast fails.
				CladdrObject o = (CladdrObject) Class.forName("com.melrinia.sinker.core.Claddr" + f[0]).getDeclaredConstructor().newInstance();
				o.code = Long.parseLong(f[1]);
				o.parentCode = Long.parseLong(f[2]);
				o.type = f[3];
				o.name = f[4];
				// An empty index field is stored as null rather than "".
				o.index = f[5].isEmpty() ? null : f[5];
				dao.insertOrm(o);
			}
		} finally {
			// c() runs even when a line fails to parse or insert.
			db.c();
		}
	}
}
