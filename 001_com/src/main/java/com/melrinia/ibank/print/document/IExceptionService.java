/*
 * Builds unchecked exceptions from a message, a cause or both; callers throw what it returns.
 */
package com.melrinia.ibank.print.document;

/**
 * Создание исключений слоя печати.
 */
public interface IExceptionService {
    RuntimeException createException(String message);

    RuntimeException createException(Throwable cause);

    RuntimeException createException(String message, Throwable cause);
}
