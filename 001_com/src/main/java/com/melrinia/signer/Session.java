/*
 * Package-private JNI bridge to a signing-library session: every method is static native and takes
 * the session id as its first argument. The static block forces Signer to initialize before any of
 * these methods is first called. Native methods are linked on their first call, and class
 * initialization always comes first, so the library is already present at that point. The private
 * constructor prevents instances, and package-private access keeps every call inside
 * com.melrinia.signer. Each method's parameter list and return type must stay as declared for the
 * native side to find the method.
 */
package com.melrinia.signer;

import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.SignData;

/**
 * JNI-интерфейс сессии библиотеки подписи MELRINIASignerJni. Первым аргументом всегда передается
 * идентификатор сессии, полученный от {@link Signer#openSession(boolean)}.
 */
final class Session {
    static {
        // Библиотека загружается статическим инициализатором Signer.
        Signer.getVersion();
    }

    private Session() {
    }

    static native String[] getAvailableCrypto(String id, String[] filter);

    static native String getCryptoTypeVersion(String id, String cryptoType);

    static native CryptoTypeInfo getCryptoTypeInfo(String id, String cryptoType);

    /**
     * keystoreType and systemId are plain ints here, not Java enums, so any mapping to
     * KeystoreType happens in the calling code.
     */
    static native String[] getKeyStoreList(String id, int keystoreType);

    static native KeystoreInfo setKeystore(String id, int keystoreType, String keystoreId, boolean create);

    static native void setPin(String id, String pin);

    static native void changePin(String id, String newPin);

    static native String getKeystoreId(String id);

    static native KeystoreInfo getKeystoreInfo(String id);

    static native void forgetKeystore(String id);

    static native KeyInfo[] listKeys(String id);

    static native KeyInfo setKey(String id, String alias);

    static native void setKeyPassword(String id, String password);

    static native KeyInfo getKeyInfo(String id);

    static native byte[] getPublicKey(String id);

    static native void createNewKey(String id, String alias, int systemId, String signAlgorithmOid, String paramSetOid, String password);

    static native KeyPressResult sendKeyPressEvent(String id, int code);

    static native void setKeyId(String id, String keyId);

    static native void changeKeyAlias(String id, String newAlias);

    static native void changeKeyPassword(String id, String newPassword);

    static native void deleteKey(String id);

    static native void forgetKey(String id);

    static native byte[] rawSign(String id, byte[] data);

    static native byte[] cmsSign(String id, SignData signData);

    static native byte[][] groupCmsSign(String id, SignData[] signData);

    static native void initDigestByCurrentKey(String id);

    static native void initDigest(String id, String cryptoType, String digestOid);

    static native void updateDigest(String id, byte[] data);

    static native byte[] finalizeDigest(String id);

    static native boolean setTrustSignFontSize(String id, int fontSize);
}
