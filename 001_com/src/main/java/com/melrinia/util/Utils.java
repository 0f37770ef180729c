/*
 * Static helpers used across the program: hex conversion, IPv4 text to number, checking and
 * replacing characters a charset cannot encode, and a run-unique id generator. The only shared
 * state is the atomic counter behind the ids.
 */
package com.melrinia.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Общие утилиты: hex, IP-адреса, проверка символов кодировок.
 */
public final class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private Utils() {
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift keeps negative bytes from sign-extending. Byte 0xAB (-85)
            // shifted right gives -6, which is masked to 10, so the output is "A" and then "B".
            result[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(result);
    }

    /**
     * @throws IllegalArgumentException если строка нечетной длины или содержит не hex-символы
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Некорректная hex-строка");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit accepts both letter cases, so "ab" and "AB" both give the byte 0xAB.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Некорректная hex-строка");
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * @return IPv4-адрес в виде числа или 0, если строка не является IP-адресом
     */
    public static long parseIPString(String ip) {
        if (ip == null) {
            return 0;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of being read as four.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return 0;
        }
        long result = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return 0;
            }
            for (char c : part.toCharArray()) {
                // Only ASCII digits pass, which also keeps Integer.parseInt from accepting a sign
                // such as "+1".
                if (c < '0' || c > '9') {
                    return 0;
                }
            }
            int value = Integer.parseInt(part);
            if (value > 255) {
                return 0;
            }
            result = (result << 8) | value;
        }
        return result;
    }

    /**
     * @return символы строки, не представимые в cp1251 (без повторов), или null, если таких нет
     */
    public static String findCp1251UnsupportedChars(String text) {
        if (text == null) {
            return null;
        }
        CharsetEncoder encoder = CP1251.newEncoder();
        // LinkedHashSet drops repeats but keeps the order of first appearance. Characters are
        // tested one UTF-16 unit at a time.
        Set<Character> result = new LinkedHashSet<>();
        for (char c : text.toCharArray()) {
            if (!encoder.canEncode(c)) {
                result.add(c);
            }
        }
        if (result.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Character c : result) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Заменяет символы, не представимые в однобайтовой кодировке, на replacement.
     */
    public static String replaceUnsupportedCharsFor8BitCharset(String text, Charset charset, char replacement) {
        CharsetEncoder encoder = charset.newEncoder();
        // text must not be null. Each char is tested on its own, and every char the encoder cannot
        // map becomes one replacement character.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(encoder.canEncode(c) ? c : replacement);
        }
        return sb.toString();
    }

    /**
     * Уникальный в рамках запуска идентификатор запроса: время и порядковый номер.
     */
    public static String generateSequenceId() {
        // The time part is the milliseconds in hex, and the counter gives 1 on the first call. The
        // atomic increment keeps ids distinct across threads within one run.
        return Long.toHexString(System.currentTimeMillis()) + "-" + SEQUENCE.incrementAndGet();
    }
}
