/*
 * Exposes workplace details (computer name, user, local IP, MAC addresses, OS info) as static
 * native methods of the signing library.
 */
package com.melrinia.signer;

import com.melrinia.signer.entities.OsInfo;

/**
 * Сведения о рабочем месте от библиотеки подписи MELRINIASignerJni.
 */
public final class EnvInfo {
    static {
        // Библиотека загружается статическим инициализатором Signer.
        Signer.getVersion();
    }

    private EnvInfo() {
    }

    /**
     * Implemented natively; the static initializer above runs before the first call, so the
     * library is present when the method is linked.
     */
    public static native String getComputerName();

    public static native String getUserName();

    public static native String getLocalIp();

    public static native String[] getMacAdresses();

    public static native OsInfo getOsInfo();
}
