/*
 * Holds the mutable state of one key session: the loaded file key store, the selected entry with
 * its decoded private key, and a freshly generated pair waiting to be stored. The usual order is
 * createKeystore or loadKeystore, then either selectPrivateKey before sign or signCMS, or
 * generateKeyPair, getGeneratedPublicKey and storeGeneratedKey. Changes to entries stay in memory
 * until saveKeystore writes them. Only file URLs are accepted; any other protocol raises
 * SmartCardException. A missing store or a missing selection raises IllegalStateException.
 */
package com.melrinia.security;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.FaultyCryptoException;
import com.melrinia.security.gost.ForbiddenCryptoException;
import com.melrinia.security.gost.UnsupportedMechanismException;
import com.melrinia.security.scard.SmartCardException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Ключевой движок: хранилище ключей, выбранный закрытый ключ, генерация ключей и подпись.
 * Механизмы ГОСТ выполняет провайдер, выбранный {@link CryptoFactory}.
 */
public class CryptoEngine {

    private KeyStore keystore;
    private char[] keystorePassword;
    /**
     * selectPrivateKey sets selectedEntry and selectedKey together, and they are cleared together,
     * so a non-null entry always has its decoded key.
     */
    private KeyStore.Entry selectedEntry;
    private PrivateKey selectedKey;
    /**
     * Set by generateKeyPair and consumed by storeGeneratedKey, which resets both fields.
     */
    private KeyPair generatedPair;
    private OIDS.Params generatedParams;

    public CryptoEngine() {
    }

    /** Доступные протоколы хранилищ ключей. */
    public static List<String> getAvailableKeystoreProtocols() {
        List<String> protocols = new ArrayList<>();
        protocols.add("file");
        // file is always listed; mskey is listed only when a handler for that URL scheme is
        // installed.
        if (KeyStore.isAvailableUrlProtocol("mskey")) {
            protocols.add("mskey");
        }
        return protocols;
    }

    /** Подключенные токены; без драйверов токенов - SmartCardException. */
    public static List<String> listTokens() throws Exception {
        // Without an mskey handler this throws; with one it returns an empty list.
        if (!KeyStore.isAvailableUrlProtocol("mskey")) {
            throw new SmartCardException("Отсутствуют драйверы для работы с токенами/смарт-картами.");
        }
        return Collections.emptyList();
    }

    /**
     * Создает пустое хранилище. Аргумент - URL хранилища или путь к файлу хранилища.
     */
    public void createKeystore(String keystoreKind) throws Exception {
        URL url;
        try {
            url = new URL(keystoreKind);
        } catch (MalformedURLException e) {
            // A string that is not a valid URL, such as keys/store.mks with no scheme, is taken as
            // a file path and turned into a file: URL.
            url = new File(keystoreKind).toURI().toURL();
        }
        checkFileProtocol(url);
        // clear() runs after the protocol check, so a rejected URL leaves the current store and
        // selection intact. The new store has no password until it is saved.
        clear();
        keystore = new KeyStore(url);
    }

    public void loadKeystore(URL url, char[] password) throws Exception {
        checkFileProtocol(url);
        // The store is loaded before clear(), so a wrong password or an unreadable file keeps the
        // previous store and selection.
        KeyStore loaded = KeyStore.load(url, password);
        clear();
        keystore = loaded;
        // The caller's array is cloned, so later changes to it do not reach the engine.
        keystorePassword = password.clone();
    }

    public void saveKeystore(char[] password) throws Exception {
        // Rewrites the whole file under this password. Each private key keeps the separate
        // password it was stored with.
        requireKeystore().save(password);
        keystorePassword = password.clone();
    }

    public URL getKeystoreURL() {
        return keystore == null ? null : keystore.getURL();
    }

    /** У файлового хранилища пароль задается при сохранении, поэтому он установлен, если файл есть. */
    public boolean isUserPinSet(URL url) throws Exception {
        checkFileProtocol(url);
        // A null URL passes checkFileProtocol but makes toFile throw IOException.
        return KeyStore.toFile(url).isFile();
    }

    /** Меняет пароль хранилища и сохраняет его. */
    public void setUserPin(char[] pin) throws Exception {
        // Only the store password changes; each entry's private key stays encrypted under its own
        // key password.
        saveKeystore(pin);
    }

    /** Трастскрин есть только у аппаратных устройств. */
    public boolean isTrustSignSupported(URL url) {
        // Throws for mskey URLs and returns false for every other URL, including null.
        if (url != null && "mskey".equals(url.getProtocol())) {
            throw new SmartCardException("Отсутствуют драйверы для работы с токенами/смарт-картами.");
        }
        return false;
    }

    public void setTrustSignDeviceFontSize(byte logFontSize) throws IOException {
        throw new IOException("Устройство с трастскрином не подключено");
    }

    public void clear() {
        keystore = null;
        keystorePassword = null;
        selectedEntry = null;
        selectedKey = null;
        generatedPair = null;
        generatedParams = null;
    }

    public boolean containsKey(String alias) {
        return keystore != null && keystore.containsAlias(alias);
    }

    public String getKeyAlias() {
        return selectedEntry == null ? null : selectedEntry.alias;
    }

    public Enumeration<String> getKeyAliases() {
        return requireKeystore().aliases();
    }

    /** Идентификатор (серийный номер) выбранного ключа. */
    public String getKeySN() {
        return requireSelected().keyId;
    }

    public boolean isKeySelected(URL url, String alias) {
        // True only when the same store URL is loaded and the alias equals the selected one; a
        // null URL gives false.
        return selectedEntry != null && url != null && url.equals(getKeystoreURL()) && selectedEntry.alias.equals(alias);
    }

    /**
     * Выбирает ключ и расшифровывает его паролем ключа.
     */
    public void selectPrivateKey(String alias, char[] password) throws Exception {
        KeyStore.Entry entry = requireKeystore().getEntry(alias);
        if (entry == null) {
            throw new IllegalArgumentException("Ключ \"" + alias + "\" не найден в хранилище");
        }
        CryptoFactory.checkAllowed(CryptoFactory.CryptoType.STANDARD);
        OIDS.Params params = OIDS.getParamsByName(entry.paramsName);
        // A wrong key password surfaces here as AuthenticationException. The fields are assigned
        // only after decoding succeeds, so any earlier failure leaves the previous selection in
        // place.
        byte[] pkcs8 = KeyStore.decrypt(entry.privateKey, password);
        KeyFactory kf = CryptoFactory.getInstance().getKeyGenerator(params).newKeyFactory();
        selectedKey = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        selectedEntry = entry;
    }

    /** Записывает выбранный ключ в хранилище под новым именем. */
    public void storeSelectedKey(char[] newAlias) {
        // The copy shares the key byte arrays with the selected entry. An existing entry with the
        // new alias is silently replaced, and nothing reaches disk until saveKeystore.
        requireKeystore().putEntry(requireSelected().copy(new String(newAlias)));
    }

    public void changeKeyAlias(String newAlias) {
        KeyStore.Entry entry = requireSelected();
        KeyStore ks = requireKeystore();
        if (ks.containsAlias(newAlias)) {
            throw new IllegalArgumentException("Ключ \"" + newAlias + "\" уже есть в хранилище");
        }
        // The selected entry object is renamed and re-inserted, so the selection follows the new
        // alias and the entry moves to the end of the store's order.
        ks.removeEntry(entry.alias);
        entry.alias = newAlias;
        ks.putEntry(entry);
    }

    public void deleteSelectedKey() {
        // Removes the entry from memory only; the file changes on the next save.
        requireKeystore().removeEntry(requireSelected().alias);
        selectedEntry = null;
        selectedKey = null;
    }

    /**
     * Генерирует ключевую пару с набором параметров; seed дополняет энтропию генератора.
     */
    public void generateKeyPair(byte[] seed, String paramsName)
            throws ForbiddenCryptoException, FaultyCryptoException, UnsupportedMechanismException {
        // Permission is checked and the parameters are resolved first, so a forbidden or unknown
        // set fails before anything is generated.
        CryptoFactory.checkAllowed(CryptoFactory.CryptoType.STANDARD);
        OIDS.Params params = OIDS.getParamsByName(paramsName);
        CryptoFactory.Engine engine = CryptoFactory.getInstance().getKeyGenerator(params);
        try {
            SecureRandom random = new SecureRandom();
            if (seed != null) {
                // SecureRandom.setSeed supplements the existing seed rather than replacing it, so
                // the same seed does not reproduce the same pair.
                random.setSeed(seed);
            }
            KeyPairGenerator generator = engine.newKeyPairGenerator();
            generator.initialize(new ECGenParameterSpec(params.getCurveName()), random);
            // The pair and its parameters are stored only after generation succeeds. Provider
            // errors are rethrown as FaultyCryptoException.
            generatedPair = generator.generateKeyPair();
            generatedParams = params;
        } catch (GeneralSecurityException e) {
            throw new FaultyCryptoException(engine.getProvider(), e);
        }
    }

    public GeneratedPublicKey getGeneratedPublicKey() {
        if (generatedPair == null) {
            throw new IllegalStateException("Ключевая пара не сгенерирована");
        }
        return new GeneratedPublicKey(generatedPair.getPublic().getEncoded(), generatedParams);
    }

    /**
     * Сохраняет сгенерированную ключевую пару в хранилище, закрытый ключ шифруется паролем userPIN.
     */
    public void storeGeneratedKey(KeyInfo keyInfo, char[] userPIN) {
        if (generatedPair == null) {
            throw new IllegalStateException("Ключевая пара не сгенерирована");
        }
        KeyStore.Entry entry = new KeyStore.Entry();
        entry.alias = keyInfo.key_alias;
        entry.keyId = keyInfo.key_id;
        entry.systemId = keyInfo.system_id;
        entry.systemName = keyInfo.system_name;
        entry.paramsName = generatedParams.getName();
        entry.publicKey = generatedPair.getPublic().getEncoded();
        // The private key is encrypted here with userPIN, and encrypted again as part of the whole
        // file under the store password on save.
        entry.privateKey = KeyStore.encrypt(generatedPair.getPrivate().getEncoded(), userPIN);
        requireKeystore().putEntry(entry);
        // Clearing the pending pair makes any later store call throw until a new pair is
        // generated.
        generatedPair = null;
        generatedParams = null;
    }

    /** У файлового хранилища нет микросхемы. */
    public String getHwDeviceChipType() {
        requireKeystore();
        return "";
    }

    /** Подпись данных выбранным ключом (хэширование и подпись ГОСТ). */
    public byte[] sign(byte[] data) {
        try {
            // With no selection, requireSelected's IllegalStateException is caught and wrapped,
            // like any other failure, in a new IllegalStateException.
            Signature signature = signEngine().newSignature();
            signature.initSign(selectedKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка подписи: " + e.getMessage(), e);
        }
    }

    /**
     * Подпись в формате CMS (SignedData) с идентификатором ключа в качестве SubjectKeyIdentifier.
     *
     * @param data     подписываемые данные
     * @param charset  кодировка идентификатора ключа
     * @param detached true - данные не включаются в контейнер
     */
    public byte[] signCMS(byte[] data, String charset, boolean detached) {
        try {
            CryptoFactory.Engine engine = signEngine();
            java.security.Provider provider = engine.getProvider().getProvider();
            // The signer identifier is the key id, or the alias when the entry has no id. It is
            // encoded in the given charset, or in UTF-8 when charset is null.
            String keyId = requireSelected().keyId != null ? selectedEntry.keyId : selectedEntry.alias;
            byte[] sid = keyId.getBytes(charset != null ? charset : StandardCharsets.UTF_8.name());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .build(new JcaContentSignerBuilder(engine.getMechanism().getAlgorithm()).setProvider(provider).build(selectedKey), sid));
            // When detached is true the content is not encapsulated, so the encoded SignedData
            // carries only the signer info.
            return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка подписи: " + e.getMessage(), e);
        }
    }

    private CryptoFactory.Engine signEngine() throws UnsupportedMechanismException {
        requireSelected();
        // The engine is chosen from the parameter set stored with the selected entry.
        return CryptoFactory.getInstance().getSignEngine(OIDS.getParamsByName(selectedEntry.paramsName));
    }

    private KeyStore requireKeystore() {
        if (keystore == null) {
            throw new IllegalStateException("Хранилище ключей не загружено");
        }
        return keystore;
    }

    private KeyStore.Entry requireSelected() {
        if (selectedEntry == null) {
            throw new IllegalStateException("Ключ не выбран");
        }
        return selectedEntry;
    }

    private static void checkFileProtocol(URL url) {
        // null is let through here; callers that need a file then fail in KeyStore.toFile.
        if (url != null && !"file".equals(url.getProtocol())) {
            throw new SmartCardException("Отсутствуют драйверы для работы с токенами/смарт-картами.");
        }
    }

    /**
     * Открытый ключ сгенерированной пары (SubjectPublicKeyInfo) и его параметры.
     */
    public static final class GeneratedPublicKey {
        private final byte[] encoded;
        private final OIDS.Params algParams;

        GeneratedPublicKey(byte[] encoded, OIDS.Params algParams) {
            // The array is stored as given and returned without copying.
            this.encoded = encoded;
            this.algParams = algParams;
        }

        public byte[] getEncoded() {
            return encoded;
        }

        public OIDS.Params getAlgParams() {
            return algParams;
        }
    }
}
