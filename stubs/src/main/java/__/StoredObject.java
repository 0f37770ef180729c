// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import com.velnovio.BusinessObject;

/** A stored object as it lies in the file: schema, oid and encoded fields; Database.save stores it again. */
final class StoredObject implements BusinessObject {

	final String schema;
	final long oid;
	final byte[] data;

	StoredObject(String schema, long oid, byte[] data) {
		this.schema = schema;
		this.oid = oid;
		this.data = data;
	}

	@Override
	public String toString() {
		return schema + "#" + oid;
	}
}
