/*
 * Completes a server request that needs extended authentication. It reads values from the server's
 * response through Connection and writes the answers into request.param. The OTP path shows a
 * dialog through JsBridge, then copies back the password, method, session id and an optional
 * serial hash. The trust-screen path builds a byte sequence from the response values and CMS-signs
 * it, adding an attribute that carries the decoded TS_DATA text, then sends the signature as hex.
 * The token-serial path always throws.
 */
package com.melrinia.sinker.transport;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.signer.entities.Pkcs9Attribute;
import com.melrinia.signer.entities.SignData;
import com.melrinia.sinker.JsBridge;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.util.BASE64;
import com.melrinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Мост для связи с обработчиками запроса, вызываемыми при помощи графической логики (диалоговые окна, формы и т.п.)
 */
public class GuiSwingBridge {

    private GuiSwingBridge() {
    }

    static void fillOtpExtAuthRequest(ServerRequest request, Connection connection) throws Exception {
        String otptype = connection.getResponseProperty("OTPT");
        String esid = connection.getResponseProperty("ESID");

        JsBridge jsBridge = JsBridgeProxy.getInstance();

        Map<String, Object> properties = new HashMap<>();

        // передаем свойство, определяющее кол-во неудачных попыток получения OTP кода, при котором необходимо заблокировать OTP
        properties.put("maxAttemptLockoutCounter", SystemProperties.load("security.tokens.sms.max_attempt_lockout", "3"));

        Map<String, Object> extInput = jsBridge.showExtAuthDialog(
                esid,
                otptype,
                properties
        );

        // A null dialog result stops the request with an exception instead of sending it without
        // an OTP.
        if (extInput == null) {
            throw new Exception("Требуется расширенная аутентификация");
        }

        // The serial entry is optional; only its "hash" value is sent, as OTPS.
        Map<?, ?> serial = (Map<?, ?>) extInput.get("serial");

        request.param.put("OTP", extInput.get("password"));
        request.param.put("OTPT", extInput.get("method"));
        request.param.put("ESID", esid);
        if (serial != null) {
            request.param.put("OTPS", serial.get("hash"));
        }
    }

    static void fillTokenSerialExtAuthRequest(ServerRequest request, Connection connection) throws Exception {
        throw new Exception("Получение серийного номера токена еще не реализовано");
    }

    static void fillTrustScreenExtAuthRequest(ServerRequest request, String encoding, Connection connection) throws Exception {
        String esid = connection.getResponseProperty("ESID");
        // The signed content is the ESID bytes and the EIP bytes in the given encoding, followed
        // by the raw decoded CNAME bytes. The order of these writes fixes the signed byte
        // sequence.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(esid.getBytes(encoding));
        stream.write(connection.getResponseProperty("EIP").getBytes(encoding));
        stream.write(BASE64.decode(connection.getResponseProperty("CNAME")));

        JsBridge jsBridge = JsBridgeProxy.getInstance();
        // The splash is shown before signing and hidden in finally, so it disappears on success
        // and on failure alike.
        jsBridge.showSplashWorker("Подтвердите вход при помощи аппаратного устройства");
        try {
            String trustDesc = new String(BASE64.decode(connection.getResponseProperty("TS_DATA")), encoding);
            // 12 - ASN.1 UTF8String tag
            Pkcs9Attribute attribute = new Pkcs9Attribute("1.2.643.2.66.1.2", 12, trustDesc);
            SignData.SignPropertiesBuilder sdBuilder = SignData.ofBytes(stream.toByteArray())
                    .attributes(attribute);

            byte[] signature = SignerSessionManager.getTransportSession().cmsSign(sdBuilder.build());

            request.param.put("AUTH_SIGN", Utils.bytesToHex(signature));
            request.param.put("ESID", esid);
        } catch (Exception e) {
            throw new Exception("Вход в систему был отменен");
        } finally {
            jsBridge.hideSplashWorker();
        }
    }

    /**
     * Supplies a response property by name; as a functional interface, callers can pass a lambda.
     */
    @FunctionalInterface
    interface Connection {
        String getResponseProperty(String name) throws IOException;
    }

}
