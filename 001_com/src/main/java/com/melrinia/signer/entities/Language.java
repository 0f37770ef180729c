/*
 * Language for messages from the signing library. Each constant carries a fixed int code, 0 or 1,
 * that getCode returns.
 */
package com.melrinia.signer.entities;

/**
 * Язык сообщений библиотеки подписи.
 */
public enum Language {
    RUSSIAN(0),
    ENGLISH(1);

    private final int code;

    Language(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
