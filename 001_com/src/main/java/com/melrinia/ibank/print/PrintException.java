/*
 * Unchecked exception that Printer rethrows unchanged, while it wraps other failures.
 */
package com.melrinia.ibank.print;

public class PrintException extends RuntimeException {

    public PrintException(String message) {
        super(message);
    }

}
