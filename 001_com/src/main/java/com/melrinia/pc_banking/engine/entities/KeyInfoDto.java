/*
 * Holds an immutable copy of the values of a signer KeyInfo. The constructor reads each value from
 * the given KeyInfo once, and the getters return those copies, so later changes to the source
 * object are not reflected here.
 */
package com.melrinia.pc_banking.engine.entities;

import com.melrinia.signer.entities.KeyInfo;

public class KeyInfoDto {
    private final String keyAlias;
    private final String oid;
    private final int systemId;
    private final String oidName;
    private final String signAlgorithmOid;
    private final String algName;
    private final String digestAlgorithmOid;
    private final String digestAlgorithmName;
    private final String cryptoType;
    private final String externalKeyId;
    private final boolean hasPassword;

    /**
     * The source must be non-null, since every field is read from it with no check.
     */
    public KeyInfoDto(KeyInfo keyInfo) {
        this.keyAlias = keyInfo.getAlias();
        // This is the algorithm-parameters OID, distinct from signAlgorithmOid below; getOid and
        // getOidName expose it under those shorter names.
        this.oid = keyInfo.getAlgParamsOid();
        this.systemId = keyInfo.getSystemId();
        this.oidName = keyInfo.getAlgParamsName();
        this.signAlgorithmOid = keyInfo.getSignAlgorithmOid();
        this.algName = keyInfo.getSignAlgorithmName();
        this.digestAlgorithmOid = keyInfo.getDigestAlgorithmOid();
        this.digestAlgorithmName = keyInfo.getDigestAlgorithmName();
        this.cryptoType = keyInfo.getCryptoType();
        // The key id is converted with String.valueOf, so the external id is always held as a
        // String, whatever type getId returns.
        this.externalKeyId = String.valueOf(keyInfo.getId());
        this.hasPassword = keyInfo.hasPassword();
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getOid() {
        return oid;
    }

    public int getSystemId() {
        return systemId;
    }

    public String getOidName() {
        return oidName;
    }

    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    public String getAlgName() {
        return algName;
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

    public String getExternalKeyId() {
        return externalKeyId;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }
}
