// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** A database exception; the hierarchy is one chain so that every catch/throws in the program holds. */
public class Ff extends ServiceException {

	private static final long serialVersionUID = 1L;

	public Ff(String message) {
		super(message);
	}

	public Ff(String message, Throwable cause) {
		super(message, cause);
	}
}
