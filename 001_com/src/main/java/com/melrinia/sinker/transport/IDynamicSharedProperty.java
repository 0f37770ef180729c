/*
 * Shared, changeable connection settings: host and proxy host names, a pass2 value, and a flag
 * that trusts the current endpoint.
 */
package com.melrinia.sinker.transport;

public interface IDynamicSharedProperty {
    String getHostName();

    void changeHostName(String qualifier);

    String getProxyHostName();

    void changeProxyHostName(String qualifier);

    String getPass2();

    void changePass2(String pass2);

    void trustCurrentEndpoint();

    boolean isTrustCurrentEndpoint();
}
