/*
 * Holds a response's code, message and string properties. IBTPConnection builds it from an IBTP
 * response or from a refused proxy CONNECT.
 */
package com.melrinia.net.protocol;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Заголовок ответа IBTP: код, сообщение и свойства.
 */
public class IBTPResponseHeader {

    private final int responseCode;
    private final String responseMessage;
    /**
     * Kept as passed by the caller, not copied.
     */
    private final Hashtable<String, String> properties;

    public IBTPResponseHeader(int responseCode, String responseMessage, Hashtable<String, String> properties) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.properties = properties;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Enumeration<String> keys() {
        return properties.keys();
    }

    public Object get(Object key) {
        // Hashtable.get throws NullPointerException for a null key.
        return properties.get(key);
    }
}
