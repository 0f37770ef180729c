// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

/** The database handle under its second obfuscated name. */
public interface Fe extends Database {
}
