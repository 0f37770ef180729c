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

/** Job R7 and the registration of R9 against the bank-server stand-in. */
class RemoteIT {

    @Test
    void registersNewClientAndItsDatabaseAppears() throws Exception {
        File state = BankServerFixture.start();
        // the page creates the keystore through the crypto bridge before registering
        new CryptoHelperBridge().createKeystore(Files.createTempDirectory("remote-it").resolve("keys.dat").toString());
        HttpResponse<String> r = TestServer.service("/remote/newClient", "{\"organizationName\":\"ООО Ромашка\",\"inn\":\"7701000001\","
                + "\"notificationPhone\":\"+79990000001\",\"lastNameKeyOwner\":\"Иванов\",\"firstNameKeyOwner\":\"Иван\","
                + "\"identityCard\":\"21\",\"series\":\"4500\",\"number\":\"100001\",\"cryptoType\":\"ccom341\","
                + "\"accounts\":[{\"bic\":\"044525225\",\"number\":\"40702810000000000001\"}]}");
        assertEquals(200, r.statusCode(), r.body());
        String systemId = r.body().replaceAll("(?s).*\"systemId\"\\s*:\\s*\"?([^\",}]+).*", "$1");
        assertTrue(new File("db", systemId + ".odb").isFile(), r.body());
        assertTrue(new File(state, "clients.json").isFile() || state.list().length > 2, "the bank keeps the client");
    }

    @Test
    void unknownKeyIsRefused() throws Exception {
        BankServerFixture.start();
        HttpResponse<String> r = TestServer.service("/remote/testKey", "{\"keyId\":\"987654321\",\"message\":\"00\",\"signature\":\"00\"}");
        assertNotEquals(200, r.statusCode(), r.body());
    }
}
