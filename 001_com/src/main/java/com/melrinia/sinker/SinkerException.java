/*
 * Checked application error that carries an integer code next to the message and an optional
 * cause; every call shown here passes 4.
 */
package com.melrinia.sinker;

/**
 * Ошибка приложения с кодом (в обработчиках всегда 4).
 */
public class SinkerException extends Exception {

    private final int code;

    public SinkerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public SinkerException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
