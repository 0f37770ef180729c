/*
 * Unchecked exception for smart card and token errors, so callers need not declare it.
 */
package com.melrinia.security.scard;

/**
 * Ошибка работы со смарт-картой или токеном.
 */
public class SmartCardException extends RuntimeException {

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
