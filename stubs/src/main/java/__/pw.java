// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.util.List;

/** The database handle with the object operations the DAO uses. */
public interface pw extends Fe {

	/** The database file exists. */
	boolean b_4();

	/** The handle is open. */
	boolean a_8();

	/** Builds an index on a field of a class; a unique index refuses equal values. */
	void a(Class<?> cls, String field, boolean unique) throws px;

	void a(Class<?> cls, String field) throws px;

	/** Stores the object under an existing oid. */
	void a(Long oid, Object obj) throws px;

	String getName();

	boolean existsSchema(String className) throws px;

	void createSchema(Class<?> cls) throws px;

	void deleteSchema(String className) throws px;

	Long insert(Object obj) throws px;

	void update(Object obj) throws px;

	boolean delete(Long oid) throws px;

	int delete(pU query) throws px;

	<T> T load(Class<T> cls, Long oid, boolean detached) throws px;

	<T> List<T> select(pU query) throws px;

	int count(pU query) throws px;

	Long getOid(Object obj);
}
