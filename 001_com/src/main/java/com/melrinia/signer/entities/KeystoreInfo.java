/*
 * Immutable description of one key store as reported by the signing library: identifier, type
 * code, login and PIN state flags, chip, short and crypto names. The type is kept as a raw int and
 * is turned into a KeystoreType only when getType is called.
 */
package com.melrinia.signer.entities;

/**
 * Сведения о хранилище ключей. Создается библиотекой подписи; тип передается кодом {@link KeystoreType}.
 */
public class KeystoreInfo {
    private final String id;
    /**
     * The raw type code is stored without validation, so any int is accepted when the object is
     * built.
     */
    private final int type;
    private final boolean loginRequired;
    private final String chipType;
    private final String shortName;
    private final boolean trustSignSupported;
    /**
     * The three PIN flags are independent booleans, and nothing here ties the default-PIN flag to
     * the locked states.
     */
    private final boolean userPinDefault;
    private final boolean userPinLocked;
    private final boolean adminPinLocked;
    private final String cryptoType;
    private final String cryptoName;

    public KeystoreInfo(String id, int type, boolean loginRequired, String chipType, String shortName,
                        boolean trustSignSupported, boolean userPinDefault, boolean userPinLocked,
                        boolean adminPinLocked, String cryptoType, String cryptoName) {
        this.id = id;
        this.type = type;
        this.loginRequired = loginRequired;
        this.chipType = chipType;
        this.shortName = shortName;
        this.trustSignSupported = trustSignSupported;
        this.userPinDefault = userPinDefault;
        this.userPinLocked = userPinLocked;
        this.adminPinLocked = adminPinLocked;
        this.cryptoType = cryptoType;
        this.cryptoName = cryptoName;
    }

    public String getId() {
        return id;
    }

    /**
     * Maps the stored code through KeystoreType.getByCode on every call rather than caching the
     * enum. Whatever getByCode returns for a code it does not know is passed straight to the
     * caller.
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
        return trustSignSupported;
    }

    public boolean isUserPinDefault() {
        return userPinDefault;
    }

    public boolean isUserPinLocked() {
        return userPinLocked;
    }

    public boolean isAdminPinLocked() {
        return adminPinLocked;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public String getCryptoName() {
        return cryptoName;
    }
}
