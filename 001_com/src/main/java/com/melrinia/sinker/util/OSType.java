package com.melrinia.sinker.util;

import java.util.Locale;

/**
 * Тип операционной системы, на которой запущено приложение.
 */
public enum OSType {
    WINDOWS, MAC, UNIX;

    private static final OSType CURRENT = detect(System.getProperty("os.name", ""));

    static OSType detect(String osName) {
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return WINDOWS;
        }
        if (name.contains("mac") || name.contains("darwin")) {
            return MAC;
        }
        return UNIX;
    }

    public static OSType getOS() {
        return CURRENT;
    }

    public static boolean isWindows() {
        return CURRENT == WINDOWS;
    }

    public static boolean isMac() {
        return CURRENT == MAC;
    }

    public static boolean isUnix() {
        return CURRENT == UNIX;
    }
}
