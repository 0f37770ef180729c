/*
 * Tests a few /remote services after login and provides the registration, login and call helpers
 * the other remote tests use. login registers a client through /remote/newClient and stores the
 * returned key in a fresh keystore. It then opens, unlocks and shares a signer session and mounts
 * the client database. Callers must unmount the database and close the session afterwards. call
 * and field do the plain request and response handling that every test builds on.
 */
package com.melrinia.sinker.services.impl.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.pc_banking.engine.bridge.CryptoHelperBridge;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The /remote services against the bank-server stand-in; registration itself is tested on the page (OfflineWebEngineIT). */
public class RemoteIT {

    /** After login: the client's name by a message signed with the key, then an OTP confirmation session. */
    @Test
    void clientNameAndOtpConfirmationAfterLogin() throws Exception {
        String[] login = login("ООО Василек", "3", "Сидоров", "Сидор");
        String s = login[0];
        try {
            // The data is sent as hex, so ok becomes 6f6b; the returned signature then goes into
            // the query next to the plain message.
            String sig = call("/signerSession/cmsSign/" + s, "{\"data\":\"" + "ok".chars().mapToObj(c -> String.format("%02x", c)).reduce("", String::concat) + "\"}");
            HttpResponse<String> name = TestServer.send("GET", "/protected/services/remote/clientName?keyId=" + login[2] + "&message=ok&signature=" + sig, null, TestServer.TAB);
            assertEquals(200, name.statusCode(), name.body());
            assertTrue(name.body().contains("ООО Василек"), name.body());

            HttpResponse<String> sr = TestServer.send("GET", "/protected/services/remote/sessionId?confirmType=SMS&docType=payment", null, TestServer.TAB);
            assertEquals(200, sr.statusCode(), sr.body());
            // The session id arrives as a JSON string; its surrounding quotes are dropped.
            String session = sr.body().trim().replaceAll("^\"|\"$", "");
            call("/remote/sendOtpSms", "{\"sessionId\":\"" + session + "\",\"ids\":\"1\",\"contentType\":\"payment\"}");
            String sms = Files.readString(new File(BankServerFixture.state, "sms.log").toPath());
            // Takes the digits after the OTP phrase on the log line naming this session, which
            // skips messages for earlier sessions. With no match the whole log is left in otp.
            String otp = sms.replaceAll("(?s).*одноразовый пароль (\\d+) [^\\n]*\\(сеанс " + session + "\\).*", "$1");
            String confirm = "{\"contentType\":\"payment\",\"ids\":\"1\",\"otpt\":\"SMS\",\"sessionId\":\"" + session + "\",\"otp\":\"";
            // The wrong code is 000000, or 111111 when the real code happens to be 000000, so it
            // never equals the OTP.
            String wrong = call("/remote/confirmDoc", confirm + (otp.equals("000000") ? "111111" : "000000") + "\"}");
            // A wrong code is reported through otpcode while the call still returns 200; the right
            // code gives code 0.
            assertTrue(wrong.contains("\"otpcode\":\"1\""), wrong);
            String right = call("/remote/confirmDoc", confirm + otp + "\"}");
            assertTrue(right.contains("\"code\":\"0\""), right);
        } finally {
            TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
            TestServer.service("/signerSession/close/" + s, "");
        }
    }

    /**
     * Registers a client and key with the calls the registration page makes (INN and account number end in
     * n; OfflineWebEngineIT goes through the page itself), opens the keys.dat in a signer session and shares it; returns {session, systemId, keyId}.
     */
    public static String[] login(String org, String n, String last, String first) throws Exception {
        // For n = 3 the INN is 7701000003 and the account number ends in 000000000003; an n longer
        // than five digits makes pad throw.
        return login(org, n, last, first, "\"inn\":\"77010" + pad(n, 5) + "\",\"accounts\":[{\"bic\":\"044525225\",\"number\":\"40702810" + pad(n, 12) + "\"}]");
    }

    /** The same with the organization's INN, KPP and accounts as the page sends them (JSON fields). */
    public static String[] login(String org, String n, String last, String first, String fields) throws Exception {
        BankServerFixture.start();
        // Each login gets its own keystore file in a new temp folder.
        String keys = Files.createTempDirectory("remote-sync-it").resolve("keys.dat").toString();
        CryptoHelperBridge bridge = new CryptoHelperBridge();
        bridge.createKeystore(keys);
        HttpResponse<String> r = TestServer.service("/remote/newClient", "{\"organizationName\":\"" + org + "\"," + fields + ","
                + "\"notificationPhone\":\"+7999000000" + n + "\",\"lastNameKeyOwner\":\"" + last + "\",\"firstNameKeyOwner\":\"" + first + "\","
                + "\"identityCard\":\"21\",\"series\":\"4500\",\"number\":\"10000" + n + "\",\"cryptoType\":\"ccom341\"}");
        assertEquals(200, r.statusCode(), r.body());
        String systemId = field(r.body(), "systemId");
        // The key is stored under alias reg-key with key password 111111, and the keystore is
        // saved with PIN 123456; the session steps below use these same values.
        bridge.storeGeneratedKey("reg-key", field(r.body(), "keyId"), systemId, field(r.body(), "systemName"), "111111");
        bridge.saveKeystore("123456", null);

        String s = call("/signerBridge/openSession", "");
        call("/signerSession/setKeystore/" + s, "{\"keystoreTypeCode\":\"1\",\"id\":\"" + keys.replace("\\", "\\\\") + "\"}");
        // A wrong PIN must be refused before the right one is set.
        assertNotEquals(200, TestServer.service("/signerSession/setPin/" + s, "\"000000\"").statusCode(), "wrong PIN refused");
        call("/signerSession/setPin/" + s, "\"123456\"");
        call("/signerSession/setKey/" + s, "\"reg-key\"");
        call("/signerSession/setKeyPassword/" + s, "\"111111\"");
        // After sharing, the /remote calls in the tests pass no session id.
        call("/signerSession/shared/" + s, "");
        // Mounting by systemId lets sync and the DAO reads in the tests work on this client's
        // database.
        call("/sinkerTransportBridge/mountClientDB/" + systemId, "");
        return new String[]{s, systemId, field(r.body(), "keyId")};
    }

    private static String pad(String n, int width) {
        // Left-pads with zeros to width; when n is longer than width the repeat count is negative
        // and String.repeat throws.
        return "0".repeat(width - n.length()) + n;
    }

    public static String call(String path, String json) throws Exception {
        HttpResponse<String> r = TestServer.service(path, json);
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        // Strips one quote at each end, so a JSON string body becomes its bare text while objects
        // and arrays pass through unchanged.
        return r.body().trim().replaceAll("^\"|\"$", "");
    }

    private static String field(String json, String name) {
        // The greedy leading .* makes this return the value of the last occurrence of name. The
        // value stops at a quote, comma or brace, so quoted strings and bare numbers both work. A
        // missing name returns the whole json unchanged.
        return json.replaceAll("(?s).*\"" + name + "\"\\s*:\\s*\"?([^\",}]+).*", "$1");
    }

    @Test
    void unknownKeyIsRefused() throws Exception {
        BankServerFixture.start();
        // Key id 987654321 is not registered with the bank.
        HttpResponse<String> r = TestServer.service("/remote/testKey", "{\"keyId\":\"987654321\",\"message\":\"00\",\"signature\":\"00\"}");
        assertNotEquals(200, r.statusCode(), r.body());
    }
}
