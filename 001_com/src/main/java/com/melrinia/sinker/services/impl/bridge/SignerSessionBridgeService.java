/*
 * Exposes a signer session as a set of POST endpoints under /signerSession. Each handler takes the
 * session id from the path, fetches the matching MelriniaSignerSession from SignerSessionManager,
 * passes the request body on to one session method and converts the result for the caller. Byte
 * arrays are turned into hex strings, library entities into DTOs, and numeric codes arriving as
 * strings are parsed. The class has no fields, so any state carried between calls, such as a
 * chosen keystore or key, lives in the session object or in SignerSessionManager.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.pc_banking.engine.entities.KeyInfoDto;
import com.melrinia.pc_banking.engine.entities.KeyPressResultDto;
import com.melrinia.pc_banking.engine.entities.KeystoreInfoDto;
import com.melrinia.security.util.Utils;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.Pkcs9Attribute;
import com.melrinia.signer.entities.SignData;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base path; every method below adds its own segment and a {sessionId} placeholder, so the same
 * session id is repeated in each URL.
 */
@Path(value = "/signerSession")
public class SignerSessionBridgeService implements IService {

    @POST
    @Path(value = "/getAvailableCrypto/{sessionId}")
    @ServiceMessage(message = "Список доступных типов криптосредств")
    public List<String> getAvailableCrypto(@PathParam("sessionId") String sessionId, String[] tags) {
        // The sessionId path variable decides which session all later steps act on; the handler
        // itself stores nothing about it.
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        String[] crypto = session.getAvailableCrypto(tags);
        // A null or empty array from the session is turned into an empty list, so the caller never
        // receives null here.
        if (crypto == null || crypto.length == 0)
            return Collections.emptyList();
        // Arrays.asList wraps the array as a fixed-size list without copying the elements.
        return Arrays.asList(crypto);
    }

    @POST
    @Path(value = "/listKeystores/{sessionId}")
    @ServiceMessage(message = "Список хранилищ ключей")
    public List<KeystoreInfoDto> listKeystores(@PathParam("sessionId") String sessionId, String type) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The keystore type arrives as a decimal string, so "2" becomes 2 before the code lookup.
        // A null or non-numeric value makes Integer.parseInt throw NumberFormatException. Each
        // returned entry becomes one KeystoreInfoDto, keeping the session's order.
        return session.listKeystores(KeystoreType.getByCode(Integer.parseInt(type)))
                .stream().map(KeystoreInfoDto::new).collect(Collectors.toList());
    }

    @POST
    @Path(value = "/setKeystore/{sessionId}")
    @ServiceMessage(message = "Установить выбранное хранилище ключей в сессию")
    public KeystoreInfoDto setKeystore(@PathParam("sessionId") String sessionId, Map<String, String> jsParams) {
        // Missing map keys come back as null. A missing keystoreTypeCode fails in Integer.parseInt
        // below, while id is passed on unchanged.
        String keystoreTypeCode = jsParams.get("keystoreTypeCode");
        String id = jsParams.get("id");
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        KeystoreType keystoreType = KeystoreType.getByCode(Integer.parseInt(keystoreTypeCode));
        // The session's result for the chosen keystore is wrapped in a DTO so it can be returned
        // as a response body.
        return new KeystoreInfoDto(session.setKeystore(keystoreType, id));
    }

    @POST
    @Path(value = "/createKeystore/{sessionId}")
    @ServiceMessage(message = "Создать новое хранилище ключей")
    public KeystoreInfoDto createKeystore(@PathParam("sessionId") String sessionId, Map<String, String> jsParams) {
        // Reads the same two body fields as setKeystore, but the session is asked to create the
        // keystore instead of selecting it.
        String keystoreTypeCode = jsParams.get("keystoreTypeCode");
        String id = jsParams.get("id");
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        KeystoreType keystoreType = KeystoreType.getByCode(Integer.parseInt(keystoreTypeCode));
        return new KeystoreInfoDto(session.createKeystore(keystoreType, id));
    }

    @POST
    @Path(value = "/setPin/{sessionId}")
    @ServiceMessage(message = "Установить пин-код на выбранное хранилище")
    public void setPin(@PathParam("sessionId") String sessionId, String pin){
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The PIN string is forwarded unchanged; any checking is left to the session.
        session.setPin(pin);
    }

    @POST
    @Path(value = "/getKeystoreInfo/{sessionId}")
    @ServiceMessage(message = "Получить информацию о хранилище ключей")
    public KeystoreInfoDto getKeystoreInfo(@PathParam("sessionId") String sessionId){
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Takes no body; the answer depends only on what the session currently holds.
        return new KeystoreInfoDto(session.getKeystoreInfo());
    }

    @POST
    @Path(value = "/forgetKeystore/{sessionId}")
    @ServiceMessage(message = "Очистить информацию об установленном хранилище ключей в текущей сессии")
    public void forgetKeystore(@PathParam("sessionId") String sessionId){
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        session.forgetKeystore();
    }

    @POST
    @Path(value = "/listKeys/{sessionId}")
    @ServiceMessage(message = "Возвратить список ключей на установленном хранилище")
    public List<KeyInfoDto> listKeys(@PathParam("sessionId") String sessionId){
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Each key the session lists is mapped to a KeyInfoDto, keeping the list's order.
        return session.listKeys().stream().map(KeyInfoDto::new).collect(Collectors.toList());
    }

    @POST
    @Path(value = "/setKey/{sessionId}")
    @ServiceMessage(message = "Установить ключ, используя alias")
    public void setKey(@PathParam("sessionId") String sessionId, String alias) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Selects a key by its alias string, forwarded as given.
        session.setKey(alias);
    }

    @POST
    @Path(value = "/setKeyPassword/{sessionId}")
    @ServiceMessage(message = "Установить пароль на выбранный ключ")
    public void setKeyPassword(@PathParam("sessionId") String sessionId, String password) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        session.setKeyPassword(password);
    }

    @POST
    @Path(value = "/getKeyInfo/{sessionId}")
    @ServiceMessage(message = "Получить информацию об установленном ключе в сессии")
    public KeyInfoDto getKeyInfo(@PathParam("sessionId") String sessionId) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Reports the key currently held by the session, wrapped for the response.
        return new KeyInfoDto(session.getKeyInfo());
    }

    @POST
    @Path(value = "/getPublicKey/{sessionId}")
    @ServiceMessage(message = "Получить публичный ключ")
    public String getPublicKey(@PathParam("sessionId") String sessionId) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The raw public key bytes are hex-encoded through Utils.bytesToHex so they fit in a
        // string response.
        return Utils.bytesToHex(session.getPublicKey());
    }

    @POST
    @Path(value = "/createNewKey/{sessionId}")
    @ServiceMessage(message = "Создать новый ключ")
    public String createNewKey(@PathParam("sessionId") String sessionId, Map<String, String> jsParams) {
        String alias = jsParams.get("alias");
        String algParamsName = jsParams.get("algParamsName");
        String systemId = jsParams.get("systemId");
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The password is read straight from the map. systemId must be a decimal string, so "7"
        // becomes 7, and a missing value throws NumberFormatException before any key is created.
        session.createNewKey(alias, jsParams.get("password"), AlgorithmParams.getByName(algParamsName), Integer.parseInt(systemId));
        // The hex returned is whatever the session reports as its public key right after
        // createNewKey returns.
        return Utils.bytesToHex(session.getPublicKey());
    }

    @POST
    @Path(value = "/sendKeyPressEvent/{sessionId}")
    @ServiceMessage(message = "Передать оповещение о нажатой клавише")
    public KeyPressResultDto sendKeyPressEvent(@PathParam("sessionId") String sessionId, int keyCode) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The key code is passed through as an int, and the session's result is wrapped in a
        // KeyPressResultDto.
        return new KeyPressResultDto(session.sendKeyPressEvent(keyCode));
    }

    @POST
    @Path(value = "/setExternalKeyId/{sessionId}")
    @ServiceMessage(message = "Установить внешний идентификатор ключа")
    public void setExternalKeyId(@PathParam("sessionId") String sessionId, String keyId) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The external id travels as a string and is parsed to a long, so "42" becomes 42L.
        // Non-numeric text throws NumberFormatException before the session is touched.
        session.setKeyId(Long.parseLong(keyId));
    }

    @POST
    @Path(value = "/changePin/{sessionId}")
    @ServiceMessage(message = "Изменить PIN-код текущего хранилища")
    public void changePin(@PathParam("sessionId") String sessionId, String pin) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The new PIN is forwarded unchanged to the session.
        session.changePin(pin);
    }

    @POST
    @Path(value = "/changeKeyAlias/{sessionId}")
    @ServiceMessage(message = "Изменить наименование ключа")
    public void changeKeyAlias(@PathParam("sessionId") String sessionId, String alias) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The new alias is forwarded unchanged to the session.
        session.changeKeyAlias(alias);
    }

    @POST
    @Path(value = "/changeKeyPassword/{sessionId}")
    @ServiceMessage(message = "Изменить пароль ключа")
    public void changeKeyPassword(@PathParam("sessionId") String sessionId, String password) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The new key password is forwarded unchanged to the session.
        session.changeKeyPassword(password);
    }

    @POST
    @Path(value = "/deleteKey/{sessionId}")
    @ServiceMessage(message = "Удалить текущий ключ в хранилище")
    public void deleteKey(@PathParam("sessionId") String sessionId) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Takes no body; the session decides which key counts as current.
        session.deleteKey();
    }

    @POST
    @Path(value = "/forgetKey/{sessionId}")
    @ServiceMessage(message = "Очистить информацию об установленном ключе в текущей сессии")
    public void forgetKey(@PathParam("sessionId") String sessionId) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // Takes no body; this only asks the session to forget its key, unlike deleteKey.
        session.forgetKey();
    }

    @POST
    @Path(value = "/cmsSign/{sessionId}")
    @ServiceMessage(message = "Получить подпись в виде cms-контейнера")
    public String cmsSign(@PathParam("sessionId") String sessionId, Map<String, String> jsParams) {
        String data = jsParams.get("data");
        String trustScreenTemplate = jsParams.get("trustScreenTemplate");

        // Records this id as the sign session in the manager before the session is fetched and the
        // signature is made, so that mark is already set while cmsSign runs.
        SignerSessionManager.setSignSessionId(sessionId);
        // The payload must be hex text; for example, "0a1b" becomes the two bytes 0x0a and 0x1b.
        byte[] bytesData = Utils.hexToBytes(data);
        SignData.SignPropertiesBuilder builder = SignData.ofBytes(bytesData);
        // The attribute is added only when a template was sent; otherwise the data is signed
        // without extra attributes.
        if (trustScreenTemplate != null)
            builder.attributes(new Pkcs9Attribute("1.2.643.2.66.1.2", 12, trustScreenTemplate));
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        byte[] signature = session.cmsSign(builder.build());
        // The CMS container bytes are hex-encoded for the string response.
        return Utils.bytesToHex(signature);
    }

    @POST
    @Path(value = "/setTrustSignFontSize/{sessionId}")
    @ServiceMessage(message = "Установить размер шрифта для подписи с визуализацией на трастскрине")
    public boolean setTrustSignFontSize(@PathParam("sessionId") String sessionId, String fontSize) {
        MelriniaSignerSession session = SignerSessionManager.getSession(sessionId);
        // The font size must be a decimal string. The boolean returned comes straight from the
        // session.
        return session.setTrustSignFontSize(Integer.parseInt(fontSize));
    }


    @POST
    @Path(value = "/close/{sessionId}")
    @ServiceMessage(message = "Закрыть сессию к плагину")
    public void close(@PathParam("sessionId") String sessionId) {
        // The looked-up session is not used; closing is done by id through the manager.
        SignerSessionManager.getSession(sessionId);
        SignerSessionManager.closeSession(sessionId);
    }

    @POST
    @Path(value = "/shared/{sessionId}")
    @ServiceMessage(message = "Пометить сессию для использования в транспорте")
    public void shared(@PathParam("sessionId") String sessionId) {
        // Unlike the other handlers, this never fetches the session; it only records the id in the
        // manager as the transport session.
        SignerSessionManager.setTransportSessionId(sessionId);
    }

}
