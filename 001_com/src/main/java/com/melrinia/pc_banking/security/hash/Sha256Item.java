/*
 * Holds a name and a SHA-256 digest as an immutable pair. The byte array is copied on the way in
 * and on the way out, and can be rendered as lowercase hex.
 */
package com.melrinia.pc_banking.security.hash;

/**
 * SHA-256 одного файла приложения (имя - путь относительно папки приложения) или всего набора.
 */
public class Sha256Item {
    private final String name;
    private final byte[] hash;

    public Sha256Item(String name, byte[] hash) {
        this.name = name;
        this.hash = hash.clone();
    }

    public String getName() {
        return this.name;
    }

    public byte[] getHash() {
        return this.hash.clone();
    }

    public String getHashHex() {
        StringBuilder sb = new StringBuilder(this.hash.length * 2);
        for (byte b : this.hash) {
            // Masking with 0xFF keeps negative bytes non-negative, so the byte -1 prints as ff
            // rather than as a sign-extended value.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.name + ":" + this.getHashHex();
    }
}
