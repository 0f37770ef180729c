// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** A database exception; the hierarchy is one chain so that every catch/throws in the program holds. */
public class ClientInfoException extends DocumentException {

	private static final long serialVersionUID = 1L;

	public ClientInfoException(String message) {
		super(message);
	}

	public ClientInfoException(String message, Throwable cause) {
		super(message, cause);
	}
}
