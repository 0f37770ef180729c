/*
 * Immutable description of one key as the signing library reports it: alias, algorithm parameter
 * OID and name, system id, signature and digest algorithm OIDs and names, crypto type, numeric id
 * and a password flag. All fields are final and set once by the constructor, and the getters only
 * return them.
 */
package com.melrinia.signer.entities;

/**
 * Сведения о ключе. Создается библиотекой подписи.
 */
public class KeyInfo {
    private final String alias;
    private final String algParamsOid;
    private final String algParamsName;
    private final int systemId;
    private final String signAlgorithmOid;
    private final String signAlgorithmName;
    private final String digestAlgorithmOid;
    private final String digestAlgorithmName;
    private final String cryptoType;
    private final long id;
    private final boolean hasPassword;

    /**
     * Arguments are stored exactly as given, with no null, empty or range checks. The creating
     * code must keep this positional order of eleven arguments. Many neighbouring arguments are
     * Strings, so swapping two of them still compiles and silently mixes up the fields.
     */
    public KeyInfo(String alias, String algParamsOid, String algParamsName, int systemId,
                   String signAlgorithmOid, String signAlgorithmName, String digestAlgorithmOid,
                   String digestAlgorithmName, String cryptoType, long id, boolean hasPassword) {
        this.alias = alias;
        this.algParamsOid = algParamsOid;
        this.algParamsName = algParamsName;
        this.systemId = systemId;
        this.signAlgorithmOid = signAlgorithmOid;
        this.signAlgorithmName = signAlgorithmName;
        this.digestAlgorithmOid = digestAlgorithmOid;
        this.digestAlgorithmName = digestAlgorithmName;
        this.cryptoType = cryptoType;
        this.id = id;
        this.hasPassword = hasPassword;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgParamsOid() {
        return algParamsOid;
    }

    public String getAlgParamsName() {
        return algParamsName;
    }

    public int getSystemId() {
        return systemId;
    }

    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    public String getSignAlgorithmName() {
        return signAlgorithmName;
    }

    public String getDigestAlgorithmOid() {
        return digestAlgorithmOid;
    }

    public String getDigestAlgorithmName() {
        return digestAlgorithmName;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the last constructor argument unchanged. Unlike the boolean getters in KeystoreInfo,
     * the name has no is-prefix.
     */
    public boolean hasPassword() {
        return hasPassword;
    }
}
