// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** A database exception; the hierarchy is one unchecked chain so that every catch/throws in the program holds. */
public class BankingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BankingException(String message) {
		super(message);
	}

	public BankingException(String message, Throwable cause) {
		super(message, cause);
	}
}
