// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/**
 * A query over the objects of a class. Detached results are copies of their own; the others are the
 * database's live instances, the same instance for the same object while the database stays open.
 */
public class pU extends ObjectQuery {

	final Class<?> ormClass;
	final boolean detached;

	public pU(Class<?> ormClass, String filter, boolean detached) throws px {
		super(ormClass.getName(), filter);
		this.ormClass = ormClass;
		this.detached = detached;
	}

	@Override
	boolean detached() {
		return detached;
	}
}
