/*
 * Holds an RSA public key given as big-endian byte arrays and turns it into a JCA RSAPublicKey on
 * request.
 */
package com.melrinia.security.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Открытый ключ RSA банка (модуль и открытая экспонента, big-endian).
 */
public class RSAPublic {

    private final BigInteger modulus;
    private final BigInteger exponent;

    public RSAPublic(byte[] modulus, byte[] exponent) {
        // Signum 1 reads the bytes as unsigned, so {0x80} gives 128 rather than -128; without it,
        // a modulus whose first byte is 0x80 or higher would be negative.
        this.modulus = new BigInteger(1, modulus);
        this.exponent = new BigInteger(1, exponent);
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public RSAPublicKey toPublicKey() throws GeneralSecurityException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }
}
