// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** A database exception; the hierarchy is one chain so that every catch/throws in the program holds. */
public class DatabaseException extends ClientInfoException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
