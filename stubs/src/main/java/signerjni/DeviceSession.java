// Stand-in for the native signing library MELRINIASignerJni: one open session (keystore, key,
// digest and keyboard entropy). Not the vendor's code.
package signerjni;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

final class DeviceSession {

    private static final int ENTROPY_CHARS = 32;

    private FileKeystore keystore;
    private FileKeystore.Key key;
    private PrivateKey privateKey;
    private MessageDigest digest;
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream entropy = new ByteArrayOutputStream();
    private int requestedChar = nextChar();
    private int acceptedChars;

    synchronized Object setKeystore(int type, String ksId, boolean create) throws Exception {
        FileKeystore ks = FileKeystore.open(type, ksId, create);
        forgetKeystore();
        keystore = ks;
        return ks.info();
    }

    synchronized FileKeystore keystore() {
        if (keystore == null) {
            throw new IllegalStateException("Хранилище ключей не установлено");
        }
        return keystore;
    }

    synchronized void forgetKeystore() {
        forgetKey();
        keystore = null;
    }

    synchronized Object listKeys() {
        List<Object> infos = new ArrayList<>();
        for (FileKeystore.Key k : keystore().keys()) {
            infos.add(k.info());
        }
        return SignerDevice.entityArray("KeyInfo", infos);
    }

    synchronized Object setKey(String alias) {
        FileKeystore.Key k = keystore().key(alias);
        forgetKey();
        key = k;
        if (!k.hasPassword) {
            privateKey = decode(k, "");
        }
        return k.info();
    }

    synchronized FileKeystore.Key key() {
        if (key == null) {
            throw new IllegalStateException("Ключ не установлен");
        }
        return key;
    }

    synchronized void setKeyPassword(String password) {
        privateKey = decode(key(), password == null ? "" : password);
    }

    synchronized void forgetKey() {
        key = null;
        privateKey = null;
    }

    synchronized void createNewKey(String alias, int systemId, String signOid, String paramOid, String password) throws Exception {
        SignerDevice.ensureProvider();
        GostAlgorithm algorithm = GostAlgorithm.bySignOid(signOid);
        String curve = algorithm.curveName(paramOid);
        FileKeystore ks = keystore();
        ks.requireLogin();
        if (entropy.size() > 0) {
            random.setSeed(entropy.toByteArray());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.keyAlgorithm, SignerDevice.PROVIDER);
        generator.initialize(new ECGenParameterSpec(curve), random);
        KeyPair pair = generator.generateKeyPair();
        FileKeystore.Key k = new FileKeystore.Key();
        k.alias = alias;
        k.algorithm = algorithm;
        k.paramOid = paramOid;
        k.systemId = systemId;
        k.publicKey = pair.getPublic().getEncoded();
        k.hasPassword = password != null && !password.isEmpty();
        k.encryptedPrivate = FileKeystore.encrypt(pair.getPrivate().getEncoded(), k.hasPassword ? password : "");
        ks.add(k);
        entropy.reset();
        acceptedChars = 0;
        key = k;
        privateKey = pair.getPrivate();
    }

    /** Keyboard entropy: only the requested character counts; its code and timing go into the pool. */
    synchronized Object keyPress(int code) {
        if (acceptedChars < ENTROPY_CHARS && code == requestedChar) {
            long t = System.nanoTime();
            entropy.write(code);
            for (int i = 0; i < 8; i++) {
                entropy.write((int) (t >>> (i * 8)));
            }
            acceptedChars++;
            requestedChar = acceptedChars < ENTROPY_CHARS ? nextChar() : 0;
        }
        return SignerDevice.entity("KeyPressResult", requestedChar, acceptedChars);
    }

    private int nextChar() {
        return 'A' + random.nextInt(26);
    }

    synchronized void setKeyId(long id) throws Exception {
        key().id = id;
        keystore().save();
    }

    synchronized void changeKeyAlias(String alias) throws Exception {
        keystore().rename(key(), alias);
    }

    synchronized void changeKeyPassword(String password) throws Exception {
        FileKeystore.Key k = key();
        PrivateKey pk = requirePrivateKey();
        k.hasPassword = password != null && !password.isEmpty();
        k.encryptedPrivate = FileKeystore.encrypt(pk.getEncoded(), k.hasPassword ? password : "");
        keystore().save();
    }

    synchronized void deleteKey() throws Exception {
        keystore().remove(key());
        forgetKey();
    }

    synchronized byte[] rawSign(byte[] data) throws Exception {
        Signature s = Signature.getInstance(key().algorithm.signatureAlgorithm, SignerDevice.PROVIDER);
        s.initSign(requirePrivateKey());
        s.update(data);
        return s.sign();
    }

    synchronized byte[] cmsSign(Object signData) throws Exception {
        FileKeystore.Key k = key();
        PrivateKey pk = requirePrivateKey();
        byte[] data = (byte[]) SignerDevice.property(signData, "getData");
        boolean computeDigest = (Boolean) SignerDevice.property(signData, "isComputeDigest");
        boolean attached = (Boolean) SignerDevice.property(signData, "isAttached");
        Object[] attributes = (Object[]) SignerDevice.property(signData, "getSignedAttributes");
        byte[] hash = computeDigest
                ? MessageDigest.getInstance(k.algorithm.digestAlgorithm, SignerDevice.PROVIDER).digest(data)
                : data;
        return Cms.signedData(k, pk, hash, attached && computeDigest ? data : null, attributes);
    }

    synchronized void initDigest(String digestOid) throws Exception {
        SignerDevice.ensureProvider();
        digest = MessageDigest.getInstance(GostAlgorithm.digestAlgorithmByOid(digestOid), SignerDevice.PROVIDER);
    }

    synchronized void updateDigest(byte[] data) {
        requireDigest().update(data);
    }

    synchronized byte[] finalizeDigest() {
        byte[] result = requireDigest().digest();
        digest = null;
        return result;
    }

    private MessageDigest requireDigest() {
        if (digest == null) {
            throw new IllegalStateException("Хэширование не начато");
        }
        return digest;
    }

    private PrivateKey requirePrivateKey() {
        key();
        keystore().requireLogin();
        if (privateKey == null) {
            throw new SecurityException("Не задан пароль ключа");
        }
        return privateKey;
    }

    private static PrivateKey decode(FileKeystore.Key k, String password) {
        byte[] pkcs8 = FileKeystore.decrypt(k.encryptedPrivate, password);
        try {
            SignerDevice.ensureProvider();
            return KeyFactory.getInstance(k.algorithm.keyAlgorithm, SignerDevice.PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
