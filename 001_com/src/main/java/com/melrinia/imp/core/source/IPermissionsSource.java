/*
 * Reports whether documents of the given type may be loaded.
 */
package com.melrinia.imp.core.source;

public interface IPermissionsSource {

    boolean hasLoadDocRights(String docType);
}
