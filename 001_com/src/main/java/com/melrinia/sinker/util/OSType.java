/*
 * Detects the operating system once, when the enum is loaded, from the os.name property.
 */
package com.melrinia.sinker.util;

import java.util.Locale;

/**
 * Тип операционной системы, на которой работает программа.
 */
public enum OSType {
    WINDOWS, MAC, UNIX, OTHER;

    /**
     * A missing property gives "" and therefore OTHER.
     */
    private static final OSType CURRENT = detect(System.getProperty("os.name", ""));

    static OSType detect(String osName) {
        // Case-insensitive substring tests run in this order and the first match wins: "Windows
        // 10" gives WINDOWS, "Mac OS X" gives MAC, and "Linux" gives UNIX through "nux".
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return WINDOWS;
        }
        if (name.contains("mac") || name.contains("darwin")) {
            return MAC;
        }
        if (name.contains("nix") || name.contains("nux") || name.contains("aix") || name.contains("bsd")
                || name.contains("sunos")) {
            return UNIX;
        }
        return OTHER;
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
