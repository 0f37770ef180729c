/*
 * Switches the client to the server's HTTPS endpoint and checks the trust flow around its
 * certificate. Before trust, checkHttpsCertificate names the host and a bank call fails with a
 * connection error. After trustCurrentHost the check passes, a new client registers and
 * synchronises, and logins.json records the key's login over HTTPS. A second reinit drops the
 * in-memory transport, so the final sync succeeds only through the trusted host kept in the
 * profile. The finally block restores the original settings file and transport for the other
 * tests.
 */
package com.melrinia.sinker.services.impl.remote;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.transport.ConnectionSettings;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * checkHttpsCertificate and trustCurrentHost: registration and SYNCHRONIZER over HTTPS;
 * after a restart the profile's trusted host still holds.
 */
class HttpsTransportIT {

    @Test
    void selfSignedCertificateIsRefusedUntilTrustedThenRegistrationAndSyncGoOverHttps() throws Exception {
        File state = BankServerFixture.start();
        File https = BankServerFixture.httpsSettings();
        // Saved so the finally block can return the shared fixture to its original transport.
        String ibtp = System.getProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY);
        String session = null;
        try {
            System.setProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY, https.getPath());
            RemoteIT.call("/sinkerTransportBridge/reInitTransportSystem", "");

            String host = RemoteIT.call("/remote/checkHttpsCertificate", "false");
            // The check returns the host followed by more text; only the part before the first
            // space is compared with the HTTPS_HOST line of the settings file.
            assertTrue(Files.readString(https.toPath()).contains("HTTPS_HOST=" + host.replaceAll(" .*", "")), "the untrusted host is named: " + host);
            HttpResponse<String> refused = TestServer.service("/remote/testKey", "{\"keyId\":\"987654321\",\"message\":\"00\",\"signature\":\"00\"}");
            assertNotEquals(200, refused.statusCode(), refused.body());
            // The asserted text is the connection error, so the refusal comes from the certificate
            // rather than from the unregistered key.
            assertTrue(refused.body().contains("Ошибка при подключении к серверу банка"), refused.body());

            RemoteIT.call("/remote/trustCurrentHost", "true");
            String trusted = RemoteIT.call("/remote/checkHttpsCertificate", "true");
            // call strips surrounding quotes, so an empty body and a literal null both count as
            // passing.
            assertTrue(trusted.matches("(null)?"), "a trusted host passes: " + trusted);

            String[] login = RemoteIT.login("ООО Незабудка", "9", "Кузнецов", "Кузьма");
            session = login[0];
            String sync = RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
            assertTrue(!sync.contains("\"error\""), sync);
            String logins = Files.readString(new File(state, "logins.json").toPath());
            // Matches one record, with no closing brace in between, whose keyId is the new key and
            // which has channel HTTPS and result OK after it.
            assertTrue(logins.matches("(?s).*\"keyId\"\\s*:\\s*\"" + login[2] + "\"[^}]*\"channel\"\\s*:\\s*\"HTTPS\"[^}]*\"result\"\\s*:\\s*\"OK\".*"), logins);

            // a restart: a new transport system, which knows the host only from the profile's trusted hosts
            RemoteIT.call("/sinkerTransportBridge/reInitTransportSystem", "");
            BankServerFixture.sync();
        } finally {
            // The database is unmounted and the session closed only when login got far enough to
            // return a session.
            if (session != null) {
                TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
                TestServer.service("/signerSession/close/" + session, "");
            }
            System.setProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY, ibtp);
            TestServer.service("/sinkerTransportBridge/reInitTransportSystem", "");
        }
    }
}
