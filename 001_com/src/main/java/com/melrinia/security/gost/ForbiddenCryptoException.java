/*
 * Checked exception thrown by CryptoFactory.checkAllowed when a type is not in the allowed set;
 * the message uses the type's display name, and the type is kept for callers.
 */
package com.melrinia.security.gost;

/**
 * Тип СКЗИ запрещен настройками.
 */
public class ForbiddenCryptoException extends Exception {

    private final CryptoFactory.CryptoType cryptoType;

    public ForbiddenCryptoException(CryptoFactory.CryptoType cryptoType) {
        super("Использование СКЗИ " + cryptoType.getName() + " запрещено");
        this.cryptoType = cryptoType;
    }

    public CryptoFactory.CryptoType getCryptoType() {
        return cryptoType;
    }
}
