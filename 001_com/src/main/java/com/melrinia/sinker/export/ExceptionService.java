/*
 * Turns messages and causes into unchecked exceptions for the print code, passing existing
 * unchecked causes through unchanged.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.IExceptionService;

/**
 * Builds the unchecked exceptions that the print preparers throw; a message without a cause is
 * an IllegalStateException, any cause is kept.
 */
public class ExceptionService implements IExceptionService {

    @Override
    public RuntimeException createException(String message) {
        return new IllegalStateException(message);
    }

    @Override
    public RuntimeException createException(Throwable cause) {
        // A RuntimeException cause is returned as it is, not wrapped; a checked cause is wrapped
        // and its message reused.
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(cause.getMessage(), cause);
    }

    @Override
    public RuntimeException createException(String message, Throwable cause) {
        // The given message is used and the cause is wrapped even when it is already unchecked.
        return new RuntimeException(message, cause);
    }
}
