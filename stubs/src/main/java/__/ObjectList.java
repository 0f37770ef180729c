// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import com.velnovio.BusinessObject;

import java.util.List;

/** The result of Database.select(ObjectQuery). */
public class ObjectList {

	private final List<? extends BusinessObject> objects;

	ObjectList(List<? extends BusinessObject> objects) {
		this.objects = objects;
	}

	public int getObjectCount() {
		return objects.size();
	}

	public BusinessObject getObject(int index) {
		return objects.get(index);
	}
}
