/*
 * Transport failure that carries a specific reason code, from the four constants, while still
 * being handled as a SinkerException.
 */
package com.melrinia.sinker.transport;

import com.melrinia.sinker.SinkerException;

public class TransportException extends SinkerException {

    public static final int CONNECTION_CANCELED = 0;
    public static final int INVALID_CERT = 1;
    public static final int INVALID_ROOT = 2;
    public static final int HTTPS_UNCHECKED_CERT = 3;

    private final int code;
    private final String shortMessage;

    public TransportException(String message, int code) {
        this(message, code, null);
    }

    public TransportException(String message, int code, Throwable cause) {
        // The parent always gets code 4 and a fallback text when message is null. getCode returns
        // the specific reason, and getShortMessage returns message as given, null included.
        super(4, message != null ? message : "TransportException raised", cause);
        this.code = code;
        this.shortMessage = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    public String getShortMessage() {
        return shortMessage;
    }
}
