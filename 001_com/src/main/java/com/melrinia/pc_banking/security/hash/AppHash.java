/*
 * Immutable record of an application hash: the algorithm name, the OS and the aggregate hash item.
 * toString joins them with colons as algorithm, OS value and hex digest.
 */
package com.melrinia.pc_banking.security.hash;

import com.melrinia.sinker.util.OSType;

/**
 * Хэш установленного приложения: алгоритм, операционная система (в набор входит скрипт запуска
 * только этой ОС) и общий хэш файлов.
 */
public class AppHash {
    private final String algorithm;
    private final OSType os;
    private final Sha256Item hash;

    public AppHash(String algorithm, OSType os, Sha256Item hash) {
        this.algorithm = algorithm;
        this.os = os;
        this.hash = hash;
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public OSType getOs() {
        return this.os;
    }

    public Sha256Item getHash() {
        return this.hash;
    }

    @Override
    public String toString() {
        return this.algorithm + ":" + this.os + ":" + this.hash.getHashHex();
    }
}
