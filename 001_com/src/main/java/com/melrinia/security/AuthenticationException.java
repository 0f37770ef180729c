/*
 * Checked exception that carries a message. KeyStore.decrypt throws it when the password fails the
 * GCM tag check.
 */
package com.melrinia.security;

/**
 * Требуется аутентификация на устройстве (неверный или не введенный PIN-код).
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
