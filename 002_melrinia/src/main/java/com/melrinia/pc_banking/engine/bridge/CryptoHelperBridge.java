/*
 * Exposes the crypto engine's key and keystore operations to the bridge layer as one method per
 * action, mostly by delegating to the shared engine from CryptoHelper.getEngine(). Methods with a
 * CryptoEngine parameter take an engine made by createEngine and use the shared one when that
 * argument is null. Keystore locations travel as a protocol string and a path string:
 * getKeystoreUrl joins them into a URL and getKeystorePathParams splits the engine's URL back into
 * the same two parts. Crypto and file exceptions are turned into Russian messages for the user by
 * checkDefectiveCryptoKey and checkLoadCryptoLib. Signing takes and returns hex text, and the key
 * generation helpers feed key presses and system entropy into seed building.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.bridge.registry.CComKeyGenerator;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.security.AuthenticationException;
import com.melrinia.security.CryptoEngine;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyInfo;
import com.melrinia.security.OIDS;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.CryptoProvider;
import com.melrinia.security.gost.FaultyCryptoException;
import com.melrinia.security.gost.ForbiddenCryptoException;
import com.melrinia.security.gost.Mechanism;
import com.melrinia.security.gost.UnsupportedMechanismException;
import com.melrinia.security.scard.SmartCardException;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.Synchronizer;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

@Bridge(threadsCount = 1)
public class CryptoHelperBridge {

    @BridgeMethod
    public CryptoEngine getEngine(){
        return CryptoHelper.getEngine();
    }

    @BridgeMethod
    public void changeDefaultInstance(String typeName){
        CryptoHelper.register(typeName);
        CryptoHelper.setDefaultInstance(typeName);
    }

    @BridgeMethod
    public CryptoEngine createEngine(){
        // The new engine is not the shared one; pass it as the engine argument of getKeyAliases,
        // isUserPinSet, loadKeystore or saveKeystore to work on a keystore apart from the shared
        // engine.
        return new CryptoEngine();
    }

    @BridgeMethod
    public boolean canWriteKeystoreFile(String protocol, String path) throws MalformedURLException {
        return "file".equals(protocol) && new File(getKeystoreUrl(protocol, path).getFile()).canWrite();
    }

    /**
     * Формирует понятное пользователю сообщение об ошибке использования ключа.
     */
    @BridgeMethod
    public String checkDefectiveCryptoKey(String keyID, Throwable err){
        // msg is the fallback result when no branch builds a more specific text, so the result can
        // be null if err has no message.
        String msg = err.getMessage();
        // The three crypto exception types are tested before the general RuntimeException branch,
        // so each gets its own message whatever its base class is.
        if(err instanceof ForbiddenCryptoException){
            CryptoFactory.CryptoType crypto = ((ForbiddenCryptoException) err).getCryptoType();
            return String.format("Для использования ключа %1$s необходимо криптосредство %2$s." +
                    " За инструкциями по установке криптосредства обратитесь в Ваш Банк.",
                    keyID, crypto.getName());
        } else if(err instanceof UnsupportedMechanismException){
            Mechanism mech = ((UnsupportedMechanismException) err).getMechanism();
            return String.format("Для использования ключа %1$s необходимо криптосредство с поддержкой %2$s." +
                    " За инструкциями по установке криптосредства обратитесь в Ваш Банк.",
                    keyID, mech);
        } else if(err instanceof FaultyCryptoException){
            Throwable sErr = ((FaultyCryptoException) err).getCause();
            // When the failure is caused by an authentication error, the user is asked to
            // authenticate on the device instead of being sent to the bank for a provider.
            if(sErr instanceof AuthenticationException){
                return String.format("Для использования ключа %1$s необходимо аутентифицироваться на устройстве.",
                        keyID);
            }
            CryptoProvider provider = ((FaultyCryptoException) err).getProvider();
            return String.format("Для использования ключа %1$s необходимо криптосредство %2$s." +
                    " За инструкциями по установке криптосредства обратитесь в Ваш Банк.",
                    keyID, provider.getName());
        } else if (err instanceof RuntimeException) {
            // Only one level of cause is unwrapped, and an exception with no cause is checked
            // itself. For example, a RuntimeException wrapping a SmartCardException returns the
            // card exception's localized message.
            Throwable cause = err.getCause()==null ? err : err.getCause();
            if (cause instanceof SmartCardException || cause instanceof UnsupportedMechanismException) {
                return cause.getLocalizedMessage();
            }
            // Messages with this prefix give null, so no text is produced for them here.
            if(msg != null && msg.startsWith("cryptoc2_ExtractKeyContainer:")){
                return null;
            }
        }
        return msg;
    }

    @BridgeMethod
    public boolean checkKeystoreFile(String file) {
        File keystoreFile = new File(file);
        // A directory at the path gives false, as does a missing path.
        return keystoreFile.exists() && keystoreFile.isFile();
    }

    @BridgeMethod
    public String checkLoadCryptoLib(Throwable err) {
        // The exception itself is tried first, then its direct cause, and only then its raw
        // message; err must not be null, because err.getCause() is called whenever the first
        // lookup finds nothing.
        String message = extractMessage(err);
        if(message == null) {
            message = extractMessage(err.getCause());
        }
        return message != null ? message : err.getMessage();
    }

    @BridgeMethod
    public void clear() {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.clear();
    }

    @BridgeMethod
    public boolean containsKey(String keyAlias) {
        CryptoEngine engine = CryptoHelper.getEngine();
        return engine.containsKey(keyAlias);
    }

    @BridgeMethod
    public void createKeystore(String keystoreKind) throws Exception {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.createKeystore(keystoreKind);
    }

    @BridgeMethod
    public List<String> getAllowedKeystoreProtocols() {
        return CryptoEngine.getAvailableKeystoreProtocols();
    }

    @BridgeMethod
    public String getType(){
        // The parameter sets are tried in this order, and the provider id of the first one with an
        // available sign engine is returned.
        String[] ciphers = {"id-GostR3410-2012-256-CryptoPro-B-ParamSet",
                "id-GostR3410-2001-CryptoPro-B-ParamSet",
                "id-GostR3410-94-CryptoPro-B-ParamSet",
        };
        for(String cipher:ciphers){
            try {
                return CryptoFactory.getInstance().getSignEngine(OIDS.getParamsByName(cipher)).getProvider().getId();
            }catch (UnsupportedMechanismException e){
                // An unsupported set only moves on to the next one; any other exception leaves the
                // method at once.
                continue;
            }
        }
        // Reached only after all three parameter sets are unsupported.
        throw new RuntimeException("Отсутствуют СКЗИ, которые можно использовать.");
    }

    @BridgeMethod
    public String getHwDeviceChipType() {
        CryptoEngine engine = CryptoHelper.getEngine();
        return engine.getHwDeviceChipType();
    }

    @BridgeMethod
    public String getKeyAlias() {
        CryptoEngine engine = CryptoHelper.getEngine();
        return engine.getKeyAlias();
    }

    @BridgeMethod
    public List<String> getKeyAliases(CryptoEngine engine) {
        CryptoEngine localEngine = (engine!=null) ? engine : CryptoHelper.getEngine();
        Enumeration<String> aliases = localEngine.getKeyAliases();
        List<String> __return = new ArrayList<>();
        // The enumeration is copied into a list in the order the engine yields the aliases.
        while (aliases.hasMoreElements()) {
            __return.add( aliases.nextElement() );
        }
        return __return;
    }

    @BridgeMethod(muteError = true)
    public String getKeySN(boolean quiet) {
        try {
            CryptoEngine engine = CryptoHelper.getEngine();
            return engine.getKeySN();
        }catch (Exception e){
            // quiet only suppresses the stack trace; the exception is rethrown either way.
            if(!quiet) e.printStackTrace();
            throw e;
        }
    }

    @BridgeMethod
    public Map<String, String> getKeystorePathParams(){
        URL url = CryptoHelper.getEngine().getKeystoreURL();
        Map<String, String> __return = new HashMap<>();
        __return.put("protocol", url.getProtocol());
        __return.put("path", url.getFile().substring(1));
        return __return;
    }

    @BridgeMethod
    public boolean isKeySelected(){
        CryptoEngine engine = CryptoHelper.getEngine();
        // Checks the key against the engine's current keystore URL and alias, not against
        // parameters.
        return engine.isKeySelected(engine.getKeystoreURL(), engine.getKeyAlias());
    }

    @BridgeMethod
    public boolean isTrustSignSupported() throws Exception{
        CryptoEngine engine = CryptoHelper.getEngine();
        return engine.isTrustSignSupported(engine.getKeystoreURL());
    }

    @BridgeMethod
    public boolean isUserPinSet(String protocol, String path, CryptoEngine localEngine) throws Exception{
        CryptoEngine engine = ((localEngine) == null ? CryptoHelper.getEngine() : localEngine);
        return engine.isUserPinSet(getKeystoreUrl(protocol, path));
    }

    @BridgeMethod
    public List<String> listTokens() throws Exception {
        return CryptoEngine.listTokens();
    }

    @BridgeMethod
    public void loadKeystore(String protocol, String path, String password, CryptoEngine localEngine) throws Exception{
        CryptoEngine engine = ((localEngine) == null ? CryptoHelper.getEngine() : localEngine);
        // password must not be null, since it is converted with toCharArray before the call.
        engine.loadKeystore(getKeystoreUrl(protocol, path), password.toCharArray());
    }

    @BridgeMethod
    public void saveKeystore(String password, CryptoEngine localEngine) throws Exception{
        CryptoEngine engine = ((localEngine) == null ? CryptoHelper.getEngine() : localEngine);
        engine.saveKeystore(password.toCharArray());
    }

    @BridgeMethod
    public void resetSessionPassword() {
        CryptoHelper.getInstance().resetSessionPassword();
    }

    @BridgeMethod
    public void selectPrivateKey(String alias, String password) throws Exception {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.selectPrivateKey(alias, password.toCharArray());
    }

    @BridgeMethod
    public void storeSelectedKey(String newAlias) {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.storeSelectedKey(newAlias.toCharArray());
    }

    @BridgeMethod
    public void changeKeyAlias(String newKeyAlias) {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.changeKeyAlias(newKeyAlias);
    }

    @BridgeMethod
    public void deleteSelectedKey() {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.deleteSelectedKey();
    }

    @BridgeMethod
    public void setTrustSignDeviceFontSize(String strLogFontSize) throws IOException {
        CryptoEngine engine = CryptoHelper.getEngine();
        // The text is parsed to a primitive byte before it reaches the engine, so a value that
        // cannot be parsed fails here.
        byte logFontSize = OfflineUtils.parseObject(strLogFontSize, Byte.TYPE);
        engine.setTrustSignDeviceFontSize(logFontSize);
    }

    @BridgeMethod
    public String sign(String hexDigest) throws IOException {
        CryptoEngine engine = CryptoHelper.getEngine();
        // The hex digest is decoded to bytes, signed, and the signature is returned hex-encoded.
        return Utils.bytesToHex(engine.sign(Utils.hexToBytes(hexDigest)));
    }

    @BridgeMethod
    public String signCMS(String hexDigest, String charsetName) throws IOException {
        CryptoEngine engine = CryptoHelper.getEngine();
        return Utils.bytesToHex(engine.signCMS(Utils.hexToBytes(hexDigest), charsetName, true));
    }

    @BridgeMethod
    public String signDocument(String signData, String trustSignText, String fileIdList) throws Exception{

        // The string to sign is built in a fixed order: signData, then each attachment in list
        // order, then the trust-sign text; changing this order changes the signed bytes.
        StringBuilder signBuilder = new StringBuilder(signData);

        // An empty list skips the database entirely. Ids are separated by ";", so "12;40" gives
        // [12, 40]; a non-numeric or empty segment such as "12;;40" throws NumberFormatException.
        if(!fileIdList.isEmpty()){
            IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
            List<Long> fileIds = Arrays.stream(fileIdList.split(";")).map(Long::valueOf).collect(Collectors.toList());

            for(Long fileId : fileIds) {
                byte[] hash = DocumentHandler.loadRawAttachForSign(dao, fileId);
                // Each attachment's bytes are appended as hex text, so they join signData in the
                // same encoding.
                signBuilder.append(Utils.bytesToHex(hash));
            }
        }

        // getBytes() uses the platform default charset, so the hex of non-ASCII text depends on
        // that setting.
        signBuilder.append(Utils.bytesToHex(trustSignText.getBytes()));

        // Lowercasing makes the hex digits one case before sign hex-decodes the whole string back
        // into the bytes that get signed.
        return sign(signBuilder.toString().toLowerCase());
    }

    @BridgeMethod
    public void setUserPin(String userPin) throws Exception {
        CryptoEngine engine = CryptoHelper.getEngine();
        engine.setUserPin(userPin.toCharArray());
    }

    @BridgeMethod
    public void freeze() throws Exception {
        CryptoHelper.getInstance().freeze();
    }

    @BridgeMethod
    public void unfreeze() throws Exception {
        CryptoHelper.getInstance().unfreeze();
    }

    /**
     * system_id must be a decimal integer, or Integer.valueOf throws NumberFormatException before
     * anything is stored. A null system_id (a key the bank has not yet tied to a client) is stored
     * without one, so the key logs in once the bank binds it.
     */
    @BridgeMethod
    public void storeGeneratedKey(String key_alias, String key_id, String system_id, String system_name, String userPIN) {
        KeyInfo keyInfo = new KeyInfo();

        keyInfo.key_alias = key_alias;
        keyInfo.key_id = key_id;
        keyInfo.system_id = system_id == null ? null : Integer.valueOf(system_id);
        keyInfo.system_name = system_name;
        CryptoEngine engine = CryptoHelper.getEngine();
        // userPIN must not be null, since it is converted with toCharArray before the call.
        engine.storeGeneratedKey(keyInfo, userPIN.toCharArray());
    }

    @BridgeMethod
    public void startCComGeneration() {
        CComKeyGenerator.getInstance().start();
    }

    @BridgeMethod
    public int sendKeyPress(int key) {
        // The generator's int result is passed back to the caller unchanged.
        return CComKeyGenerator.getInstance().putKey(key);
    }

    @BridgeMethod
    public String completeStdGenerateSeed(String s) {
        // The caller's seed text comes first and the entropy string is appended after it.
        return  s + getSystemEntropy();
    }

    @BridgeMethod
    public String getProtocol() {
        return CryptoHelper.getEngine().getKeystoreURL().getProtocol();
    }

    @BridgeMethod
    public void useClientCryptoType() {
        Synchronizer.initCrypto("client.crypto.type", false);
    }

    @BridgeMethod
    public void useRegistryCryptoType() {
        Synchronizer.initCrypto("registry.company.crypto.type", true);
    }

    private URL getKeystoreUrl(String protocol, String path) throws MalformedURLException{
        return new URL(protocol + ":///" + path);
    }

    private String extractMessage(Throwable err){
        if(err != null) {
            if (err instanceof FaultyCryptoException) {
                String providerName = ((FaultyCryptoException) err).getProvider().getName();
                // The message names the native crypto folder inside the application store, so the
                // user knows where the provider files from the bank must go.
                String cryptoPath = AppStore.currentAppStore().getAppFile("workspace/lib/native/crypto").getAbsolutePath();
                return MessageFormat.format("Для использования криптосредства {0} поместите файлы криптосредства," +
                        " полученные от банка, в папку {1}",
                        providerName, cryptoPath);
            } else if(err instanceof ParseException && "Not keystore.".equals(err.getMessage())) {
                return "Выбранный файл не является хранилищем ключей ЭП.";
            } else if(err instanceof FileNotFoundException) {
                return "Выбранный файл не найден";
            }
        }
        return null;
    }

    private static String getSystemEntropy() {
        StringBuffer sb = new StringBuffer();
        // Only the low 8 bits of the current time are kept, as a signed value from -128 to 127.
        sb.append( (byte)System.currentTimeMillis() );
        try {
            Properties localProperties = System.getProperties();
            Enumeration<?> localEnumeration = localProperties.propertyNames();
            while (localEnumeration.hasMoreElements())
            {
                String str1 = (String)localEnumeration.nextElement();
                sb.append(str1);
                sb.append(localProperties.getProperty(str1));
            }
            // getLocalHost can throw when the host name cannot be resolved; the catch below then
            // keeps what was appended so far.
            sb.append(InetAddress.getLocalHost().toString());
            File localFile = new File(localProperties.getProperty("java.io.tmpdir"));
            String[] arrayOfString = localFile.list();
            // list() returns null when tmpdir is not a readable directory; the
            // NullPointerException here is caught like any other exception.
            for (int i = 0; i < arrayOfString.length; i++) {
                sb.append(arrayOfString[i]);
            }
        }catch (Exception e) {
            // On any failure the low 8 bits of the exception's hash are appended instead of the
            // remaining properties, host and file names.
            sb.append( (byte)e.hashCode() );
        }
        // The memory figures are appended whether or not the block above failed, so the string
        // always ends with two varying numbers.
        Runtime rt = Runtime.getRuntime();
        sb.append( rt.totalMemory() );
        sb.append( rt.freeMemory() );
        return sb.toString();
    }
}
