/*
 * Keystore kinds with the integer codes the session passes to the native layer.
 */
package com.melrinia.signer.entities;

public enum KeystoreType {
    HW_DEVICE(0),
    FILE_KEY_STORE(1),
    CRYPTO_PRO_CONTAINER(2),
    MELRINIA_MAC_TOKEN(3),
    SIGNAL_COM_CONTAINER(4),
    FILE_KEY_FOLDER(5),
    MESSAGE_PRO_CONTAINER(6),
    CCOM_STORE(7),
    VIP_NET_CONTAINER(8);

    private int code;

    KeystoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over the values, e.g. 5 gives FILE_KEY_FOLDER; a code outside 0 to 8 throws
     * IllegalArgumentException.
     */
    public static KeystoreType getByCode(int code) {
        for (KeystoreType value : KeystoreType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unsupported keystore type: " + code);
    }
}
