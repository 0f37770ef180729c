// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import com.velnovio.BusinessObject;

/** A handle on one database file. b/c/e are the obfuscated names of open/close/shrink. */
public interface Database {

	void open() throws px;

	void close() throws px;

	void b() throws px;

	void c() throws px;

	void e() throws px;

	DatabaseInfo getInfo() throws px;

	ObjectList select(ObjectQuery query) throws px;

	void save(BusinessObject obj) throws px;

	void truncate(ObjectQuery query) throws px;

	void shrink() throws px;
}
