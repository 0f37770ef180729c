/*
 * Thin wrappers over java.util.Base64: decoding uses the MIME decoder, which ignores characters
 * outside the alphabet, and encoding writes one unbroken line.
 */
package com.melrinia.util;

import java.util.Base64;

/**
 * Кодирование Base64.
 */
public final class BASE64 {

    private BASE64() {
    }

    /**
     * Переводы строк и пробелы в данных пропускаются.
     */
    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
