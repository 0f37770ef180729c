// Stand-in for the outside object-database library (its public package com.velnovio): not the vendor's code.
package com.velnovio;

/** A stored object as Database.select(ObjectQuery) hands it out and Database.save takes it back. */
public interface BusinessObject {
}
