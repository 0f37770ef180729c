// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** A database exception; the hierarchy is one chain so that every catch/throws in the program holds. */
public class DaoException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public DaoException(String message) {
		super(message);
	}

	public DaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
