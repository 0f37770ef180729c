/*
 * Each constant pairs a JCA service type with an algorithm name. CryptoProvider.supports queries a
 * provider's services with exactly this pair, and Engine passes the algorithm name to Signature,
 * KeyPairGenerator, KeyFactory or MessageDigest getInstance. The description is returned by
 * toString and ends up in the messages of UnsupportedMechanismException and
 * GeneralSecurityException.
 */
package com.melrinia.security.gost;

/**
 * Криптографический механизм, который должен предоставить провайдер.
 */
public enum Mechanism {
    SIGN_2001("подписи ГОСТ Р 34.10-2001", "Signature", "GOST3411WITHECGOST3410"),
    SIGN_2012_256("подписи ГОСТ Р 34.10-2012 (256 бит)", "Signature", "GOST3411-2012-256WITHECGOST3410-2012-256"),
    SIGN_2012_512("подписи ГОСТ Р 34.10-2012 (512 бит)", "Signature", "GOST3411-2012-512WITHECGOST3410-2012-512"),
    SIGN_94("подписи ГОСТ Р 34.10-94", "Signature", "GOST3411WITHGOST3410"),
    KEYGEN_2001("генерации ключей ГОСТ Р 34.10-2001", "KeyPairGenerator", "ECGOST3410"),
    KEYGEN_2012("генерации ключей ГОСТ Р 34.10-2012", "KeyPairGenerator", "ECGOST3410-2012"),
    KEYGEN_94("генерации ключей ГОСТ Р 34.10-94", "KeyPairGenerator", "GOST3410"),
    DIGEST_1994("хэширования ГОСТ Р 34.11-94", "MessageDigest", "GOST3411"),
    DIGEST_2012_256("хэширования ГОСТ Р 34.11-2012 (256 бит)", "MessageDigest", "GOST3411-2012-256"),
    DIGEST_2012_512("хэширования ГОСТ Р 34.11-2012 (512 бит)", "MessageDigest", "GOST3411-2012-512");

    private final String description;
    private final String serviceType;
    /**
     * Must be spelled exactly as the provider registers the service, because the lookup in
     * CryptoProvider.supports matches the name and does not translate it.
     */
    private final String algorithm;

    Mechanism(String description, String serviceType, String algorithm) {
        this.description = description;
        this.serviceType = serviceType;
        this.algorithm = algorithm;
    }

    /** Тип службы JCA ("Signature", "KeyPairGenerator", "MessageDigest"). */
    public String getServiceType() {
        return serviceType;
    }

    /** Имя алгоритма JCA. */
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String toString() {
        return description;
    }
}
