/*
 * Checked exception thrown by CryptoFactory.getEngine when no loaded provider of an allowed type
 * offers the mechanism; the mechanism is kept for callers.
 */
package com.melrinia.security.gost;

/**
 * Ни один разрешенный криптопровайдер не поддерживает механизм.
 */
public class UnsupportedMechanismException extends Exception {

    private final Mechanism mechanism;

    public UnsupportedMechanismException(Mechanism mechanism) {
        super("Нет криптосредства с поддержкой " + mechanism);
        this.mechanism = mechanism;
    }

    public Mechanism getMechanism() {
        return mechanism;
    }
}
