/*
 * Checked exception for a provider that could not be loaded. Its message is the provider name,
 * followed by ": " and the cause's message when the cause has one; the provider is kept for the
 * caller to inspect.
 */
package com.melrinia.security.gost;

/**
 * Криптопровайдер не удалось загрузить или он отказал при работе.
 */
public class FaultyCryptoException extends Exception {

    private final CryptoProvider provider;

    public FaultyCryptoException(CryptoProvider provider, Throwable cause) {
        super("Ошибка криптосредства " + provider.getName()
                + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.provider = provider;
    }

    public CryptoProvider getProvider() {
        return provider;
    }
}
