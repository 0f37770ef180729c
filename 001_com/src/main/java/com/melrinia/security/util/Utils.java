/*
 * Converts between byte arrays and uppercase hex strings; both methods return null for null input.
 */
package com.melrinia.security.util;

/**
 * Шестнадцатеричное представление двоичных данных.
 */
public final class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift undoes sign extension: the byte 0xFF is -1, -1 >> 4 is still
            // -1, and & 0x0F gives 15, which is 'F'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Surrounding whitespace is ignored and both letter cases are accepted; "0aFF" gives
        // {0x0A, (byte) 0xFF}, and an empty string gives an empty array.
        String s = hex.trim();
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Нечетная длина шестнадцатеричной строки");
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Недопустимый символ в шестнадцатеричной строке: " + s);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
