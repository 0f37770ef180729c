/*
 * Holds an immutable copy of the values of a signer KeystoreInfo, read once in the constructor
 * from a non-null source. The keystore type is kept as its int code and turned back into a
 * KeystoreType on each getType call, while every other value is returned as captured.
 */
package com.melrinia.pc_banking.engine.entities;

import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;

public class KeystoreInfoDto {
    private final String id;
    /**
     * The type is kept as the numeric code rather than the enum, and getType maps it back through
     * KeystoreType.getByCode.
     */
    private final int type;
    private final boolean loginRequired;
    private final String chipType;
    private final String shortName;
    private final boolean isTrustSignSupported;
    private final boolean isUserPinDefault;
    private final boolean isUserPinLocked;
    private final boolean isAdminPinLocked;
    private final String cryptoType;
    private final String cryptoName;

    public KeystoreInfoDto(KeystoreInfo keystoreInfo) {
        this.id = keystoreInfo.getId();
        // This calls getCode on the source's type, so a source whose getType returns null fails
        // here.
        this.type = keystoreInfo.getType().getCode();
        this.loginRequired = keystoreInfo.isLoginRequired();
        this.chipType = keystoreInfo.getChipType();
        this.shortName = keystoreInfo.getShortName();
        this.isTrustSignSupported = keystoreInfo.isTrustSignSupported();
        this.isUserPinDefault = keystoreInfo.isUserPinDefault();
        this.isUserPinLocked = keystoreInfo.isUserPinLocked();
        this.isAdminPinLocked = keystoreInfo.isAdminPinLocked();
        this.cryptoType = keystoreInfo.getCryptoType();
        this.cryptoName = keystoreInfo.getCryptoName();
    }

    public String getId() {
        return id;
    }

    /**
     * A new lookup runs on every call; its result is whatever getByCode returns for the stored
     * code.
     */
    public KeystoreType getType() {
        return KeystoreType.getByCode(type);
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public String getChipType() {
        return chipType;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isTrustSignSupported() {
        return isTrustSignSupported;
    }

    public boolean isUserPinDefault() {
        return isUserPinDefault;
    }

    public boolean isUserPinLocked() {
        return isUserPinLocked;
    }

    public boolean isAdminPinLocked() {
        return isAdminPinLocked;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public String getCryptoName() {
        return cryptoName;
    }
}
