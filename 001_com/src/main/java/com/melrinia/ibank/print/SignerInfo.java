/*
 * Immutable record of one signer: key id, principal type, owner full name and simple-sign data.
 * The shorter constructors chain to the four-argument one and leave the omitted owner name and
 * simple-sign info null, so the getters may return null.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.data.InfSimpleSignInfo;

/**
 * Информация о подписанте.
 */
public class SignerInfo {
    private final String keyId;
    private final int principalType;
    private final String ownerFio;
    private final InfSimpleSignInfo simpleSignInfo;

    public SignerInfo(String keyId, int principalType) {
        // Owner name and simple-sign info both stay null here.
        this(keyId, principalType, null);
    }

    public SignerInfo(String keyId, int principalType, String ownerFio) {
        this(keyId, principalType, ownerFio, null);
    }

    public SignerInfo(String keyId, int principalType, String ownerFio, InfSimpleSignInfo simpleSignInfo) {
        this.keyId = keyId;
        this.principalType = principalType;
        this.ownerFio = ownerFio;
        this.simpleSignInfo = simpleSignInfo;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getPrincipalType() {
        return principalType;
    }

    public String getOwnerFio() {
        return ownerFio;
    }

    public InfSimpleSignInfo getSimpleSignInfo() {
        return simpleSignInfo;
    }
}
