// Stand-in for the outside object-database library (its public package com.velnovio): not the vendor's code.
package com.velnovio;

/** A predicate the database calls in a "field match{n}" filter with the field's value. */
public interface IMatcher {

	boolean match(Object value);
}
