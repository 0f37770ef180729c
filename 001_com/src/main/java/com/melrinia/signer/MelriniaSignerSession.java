package com.melrinia.signer;

import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.DigestAlgorithm;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.SignData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Session class. Used for executing of melrinia-crypto-signer methods.
 */
@SuppressWarnings("WeakerAccess")
public class MelriniaSignerSession {
    /**
     * Native session id. Every call passes it, so keystore, key and digest operations act on
     * whatever this session has set.
     */
    private final String id;

    MelriniaSignerSession(String id) {
        this.id = id;
    }


    /**
     * Returns list of supported cryptoProviders.
     *
     * @param filter filters for cryptoProviders.
     * @return array of crypto provider types.
     */
    public String[] getAvailableCrypto(String... filter) {
        return Session.getAvailableCrypto(id, filter);
    }

    /**
     * Returns string with version of cryptographic library.
     *
     * @param cryptoType cryptoProvider type.
     *
     * @return string with version of cryptographic library.
     */
    public String getCryptoTypeVersion(String cryptoType) {
        return Session.getCryptoTypeVersion(id, cryptoType);
    }

    /**
     * Returns additional cryptoProvider info.
     *
     * @param cryptoType cryptoProvider type.
     *
     * @return filled CryptoTypeInfo object.
     */
    public CryptoTypeInfo getCryptoTypeInfo(String cryptoType) {
        return Session.getCryptoTypeInfo(id, cryptoType);
    }

    /**
     * Gets list of keystores.
     *
     * @param keystoreType keystore type.
     * @return list of keystores.
     */
    public List<KeystoreInfo> listKeystores(KeystoreType keystoreType) {
        // Each keystore is set only to read its info and is then dropped. After this call no
        // keystore is selected, including one set before the call. If setKeystore throws, the
        // forget step is skipped and the listing stops.
        return Arrays.stream(getKeystoresIds(keystoreType))
                .map(keystoreId -> {
                    //открою ключевой носитель для получения общей информации
                    KeystoreInfo keystoreInfo = setKeystore(keystoreType, keystoreId);
                    forgetKeystore();
                    return keystoreInfo;
                })
                .collect(Collectors.toList());
    }

    /**
     * Gets array of keystore ids.
     *
     * @param keystoreType keystore type.
     * @return array of keystore ids.
     */
    public String[] getKeystoresIds(KeystoreType keystoreType) {
        return Session.getKeyStoreList(id, keystoreType.getCode());
    }

    /**
     * Sets keystore for further manipulations with keys.
     *
     * @param keystoreType keystore type.
     * @param keystoreId keystore id. @see MelriniaSignerSession#getKeystoresIds(KeystoreType)
     *
     * @return keystore info storage.
     */
    public KeystoreInfo setKeystore(KeystoreType keystoreType, String keystoreId) {
        // This is the same native call as createKeystore: false opens an existing keystore, true
        // creates a new one.
        return Session.setKeystore(id, keystoreType.getCode(), keystoreId, false);
    }

    /**
     * Creates new keystore.
     *
     * @param keystoreType keystore type.
     * @param keystoreId keystore id.
     *
     * @return created KeystoreInfo.
     */
    public KeystoreInfo createKeystore(KeystoreType keystoreType, String keystoreId) {
        return Session.setKeystore(id, keystoreType.getCode(), keystoreId, true);
    }

    /**
     * Sets pin for previously set keystore.
     *
     * @param pinCode pin to set.
     */
    public void setPin(String pinCode) {
        Session.setPin(id, pinCode);
    }

    /**
     * Sets new pin for keystore.
     *
     * @param newPinCode new pin to set.
     */
    public void changePin(String newPinCode) {
        Session.changePin(id, newPinCode);
    }

    /**
     * Gets keystore id.
     *
     * @return keystore id.
     */
    public String getKeystoreId() {
        return Session.getKeystoreId(id);
    }

    /**
     * Gets keystore info structure.
     *
     * @return keystore info structure.
     */
    public KeystoreInfo getKeystoreInfo() {
        return Session.getKeystoreInfo(id);
    }

    /**
     * Drops previously initialized keystore.
     */
    public void forgetKeystore() {
        Session.forgetKeystore(id);
    }

    /**
     * Gets list of keys, available in previously set keystore.
     *
     * @return list of keys.
     */
    public List<KeyInfo> listKeys() {
        // Wraps the native array in a fixed-size list, so adding or removing elements throws.
        return Arrays.asList(Session.listKeys(id));
    }

    /**
     * Sets current key by its alias.
     *
     * @param keyAlias key alias.
     * @return KeyInfo instance of set key.
     */
    public KeyInfo setKey(String keyAlias) {
        return Session.setKey(id, keyAlias);
    }

    /**
     * Sets password for previously set key.
     *
     * @param password password to set.
     */
    public void setKeyPassword(String password) {
        Session.setKeyPassword(id, password);
    }

    /**
     * Gets additional information about the set key.
     *
     * @return KeyInfo instance of set key.
     */
    public KeyInfo getKeyInfo() {
        return Session.getKeyInfo(id);
    }

    /**
     * Gets public key of the set key.
     * @return public key bytes.
     */
    public byte[] getPublicKey() {
        return Session.getPublicKey(id);
    }

    /**
     * Creates new key at set keystore with specific properties.
     *
     * @param alias alias of key.
     * @param password   password for newly created key.
     * @param algParams algorithm parameters.
     * @param systemId system id.
     *
     */
    public void createNewKey(String alias, String password, AlgorithmParams algParams, int systemId) {
        // The native argument order differs from this method's. The system id comes first, then
        // the signature algorithm OID before the parameter set OID, with the password last. For
        // CRYPTOPRO_2012_256_A that is "1.2.643.7.1.1.3.2", then "1.2.643.2.2.35.1".
        Session.createNewKey(
                id,
                alias,
                systemId,
                algParams.getSignAlgorithmOid(),
                algParams.getOid(),
                password
        );
    }

    public KeyPressResult sendKeyPressEvent(int code) {
        return Session.sendKeyPressEvent(id, code);
    }

    /**
     * Sets current key by its id.
     *
     * @param keyId key id.
     */
    public void setKeyId(long keyId) {
        // The library takes the id as decimal text, so 42 is sent as "42".
        Session.setKeyId(id, String.valueOf(keyId));
    }

    /**
     * Sets new alias to set current key.
     *
     * @param newKeyAlias new alias for key.
     */
    public void changeKeyAlias(String newKeyAlias) {
        Session.changeKeyAlias(id, newKeyAlias);
    }

    /**
     * Changes password of set current key.
     *
     * @param newKeyPassword new key password.
     */
    public void changeKeyPassword(String newKeyPassword) {
        Session.changeKeyPassword(id, newKeyPassword);
    }

    /**
     * Deletes set key.
     */
    public void deleteKey() {
        Session.deleteKey(id);
    }

    /**
     * Drops previously set key.
     */
    public void forgetKey() {
        Session.forgetKey(id);
    }

    /**
     * Performs raw sign.
     *
     * @param data raw data to sign.
     * @return signature of raw data.
     */
    public byte[] rawSign(byte[] data) {
        return Session.rawSign(id, data);
    }

    /**
     * Creates CMS sign.
     *
     * @param data data to sign.
     * @return CMS signature.
     */
    public byte[] cmsSign(byte[] data) {
        // Builds detached sign data with no signed attributes and with computeDigest set, so the
        // library hashes the raw bytes.
        return Session.cmsSign(id, SignData.ofBytes(data).build());
    }

    /**
     * Creates CMS sign with specified sign properties.
     *
     * @param signData sign properties
     * @return CMS signature.
     */
    public byte[] cmsSign(SignData signData) {
        return Session.cmsSign(id, signData);
    }


    /**
     * Creates multi sign.
     *
     * @param data array of data objects to sign.
     * @return array of CMS signatures.
     */
    public byte[][] groupCmsSign(byte[]... data) {
        // Each array is wrapped the same way as in cmsSign(byte[]), keeping the input order.
        return groupCmsSign(Arrays.stream(data).map(d -> SignData.ofBytes(d).build()).toArray(SignData[]::new));
    }

    /**
     * Creates multi sign.
     *
     * @param signData array of sign properties to be signed.
     *
     * @return array with byte array of signatures.
     */
    public byte[][] groupCmsSign(SignData... signData) {
        return Session.groupCmsSign(this.id, signData);
    }

    /**
     * Initializes digest instance by the current key.
     */
    public void initDigest() {
        // A digest takes three steps: one initDigest, any number of updateDigest calls, then
        // finalizeDigest.
        Session.initDigestByCurrentKey(id);
    }

    /**
     * Initializes digest.
     *
     * @param cryptoType        cryptoProvider type.
     * @param digestAlgorithm digest algorithm.
     */
    public void initDigest(String cryptoType, DigestAlgorithm digestAlgorithm) {
        Session.initDigest(id, cryptoType, digestAlgorithm.getOid());
    }

    /**
     * Digests the data buffer.
     * Should be called after digest initialization.
     *
     * @param data data to be digested.
     */
    public void updateDigest(byte[] data) {
        Session.updateDigest(id, data);
    }

    /**
     * Finalizes the digest computation.
     *
     * @return binary hash value.
     */
    public byte[] finalizeDigest() {
        return Session.finalizeDigest(id);
    }

    /**
     * Sets trust sign font size.
     *
     * @param fontSize font size.
     *
     * @return result reported by the library.
     */
    public boolean setTrustSignFontSize(int fontSize) {
        return Session.setTrustSignFontSize(id, fontSize);
    }

    /**
     * Closes session.
     */
    public void close() {
        // The id is kept after this, so later calls on this object still pass the closed session's
        // id.
        Signer.closeSession(id);
    }

    @Override
    public String toString() {
        // Includes the raw session id.
        return "MelriniaSignerSession{" +
                "id='" + id + '\'' +
                '}';
    }
}
