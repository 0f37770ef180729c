package com.melrinia.imp.core.exception;

/**
 * Ошибка данных импортируемого документа: документ не импортируется, остальные продолжают
 * обрабатываться.
 */
public class ImportException extends RuntimeException {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
