/*
 * Immutable holder of the crypto type id, name and version. All fields are final and set only in
 * the constructor, so an instance never changes after the signing library creates it.
 */
package com.melrinia.signer.entities;

/**
 * Сведения о криптосредстве. Создается библиотекой подписи.
 */
public class CryptoTypeInfo {
    private final String cryptoType;
    private final String name;
    private final String version;

    public CryptoTypeInfo(String cryptoType, String name, String version) {
        this.cryptoType = cryptoType;
        this.name = name;
        this.version = version;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
