/*
 * Unchecked exception for failures when reading or writing database data, with an optional
 * underlying cause.
 */
package com.melrinia.sinker;

/**
 * Ошибка доступа к данным БД.
 */
public class DataAccessException extends RuntimeException {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
