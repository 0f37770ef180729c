/*
 * Single sink that records an error message together with its cause.
 */
package com.melrinia.ibank.print.document;

/**
 * Журнал ошибок слоя печати.
 */
public interface ILogService {
    void logError(String message, Throwable cause);
}
