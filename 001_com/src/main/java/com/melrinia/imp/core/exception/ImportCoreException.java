package com.melrinia.imp.core.exception;

/**
 * Внутренняя ошибка механизма импорта или источника данных.
 */
public class ImportCoreException extends RuntimeException {

    public ImportCoreException(String message) {
        super(message);
    }

    public ImportCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
