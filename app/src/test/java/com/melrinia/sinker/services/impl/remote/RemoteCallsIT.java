/*
 * Exercises the /remote services that need a logged-in client. One client is registered and logged
 * in before the tests and logged out after them. Tests change the bank's data through bank(),
 * which runs BankServer commands on the fixture's state folder. They read results through call(),
 * get() or the client database mounted at login. Because the tests share that client, any test
 * that changes it, such as by blocking its key, restores it before finishing.
 */
package com.melrinia.sinker.services.impl.remote;

import static com.melrinia.sinker.services.impl.remote.RemoteIT.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.security.CryptoHelper;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /remote calls after login against the bank-server stand-in: image, newKey, exportKeyCertificate, import/extOpers, clientTokens. */
class RemoteCallsIT {

    /**
     * Statements and certificates are written and read in this charset.
     */
    private static final Charset CP1251 = Charset.forName("Cp1251");
    /**
     * An unclosed JSON prefix; callers append the document number and the closing quote and brace
     * to complete it.
     */
    private static final String OWNER = "{\"lastNameKeyOwner\":\"Смирнов\",\"firstNameKeyOwner\":\"Семен\",\"identityCard\":\"21\",\"series\":\"4500\",\"cryptoType\":\"ccom341\",\"number\":\"";
    /**
     * {session, systemId, keyId} from RemoteIT.login, shared by every test and by logout.
     */
    private static String[] login;

    @BeforeAll
    static void registerAndLogin() throws Exception {
        login = RemoteIT.login("ООО Ирис", "0", "Смирнов", "Семен");
    }

    @AfterAll
    static void logout() throws Exception {
        // Undoes login in reverse order: first the client database, then the signer session.
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
        TestServer.service("/signerSession/close/" + login[0], "");
    }

    /** The page sends the image's name encoded, as the query of a GET. */
    @Test
    void imageIsTheBankFileAndAnUnknownNameIsRefused() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 42, (byte) 0xfe};
        // The file goes under the fixture's images folder, while the request names it with an img/
        // prefix.
        File images = new File(BankServerFixture.state, "images");
        images.mkdirs();
        Files.write(new File(images, "logo.png").toPath(), png);
        HttpResponse<String> r = get("image?url=" + URLEncoder.encode("img/logo.png", StandardCharsets.UTF_8));
        assertEquals(200, r.statusCode(), r.body());
        // The body is a JSON string holding a data URL; the bytes after its first comma must
        // decode back to exactly what was written.
        String url = JsonParser.parseString(r.body()).getAsString();
        assertTrue(url.startsWith("data:image/png;base64,"), url);
        assertArrayEquals(png, Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)));

        HttpResponse<String> unknown = get("image?url=" + URLEncoder.encode("img/nothing.png", StandardCharsets.UTF_8));
        assertNotEquals(200, unknown.statusCode());
        assertTrue(unknown.body().contains("nothing.png не найдено"), unknown.body());
    }

    /** A second key of the same owner joins the registered client; its certificate holds its public key. A key of an owner the bank does not know is no key of the client. */
    @Test
    void newKeyOfTheClientAndItsCertificate() throws Exception {
        JsonObject key = JsonParser.parseString(call("/remote/newKey", OWNER + "100000\"}")).getAsJsonObject();
        // Read straight after newKey because it is the engine's most recently generated key, which
        // a later generation would replace.
        String publicKey = Utils.bytesToHex(CryptoHelper.getEngine().getGeneratedPublicKey().getEncoded());
        assertEquals(login[1], key.get("systemId").getAsString(), key.toString());
        // The new key joins the logged-in client (same systemId) under a key id different from the
        // login key.
        assertNotEquals(login[2], key.get("keyId").getAsString());

        JsonObject export = JsonParser.parseString(call("/remote/exportKeyCertificate", "{\"keyId\":\"" + key.get("keyId").getAsString() + "\"}")).getAsJsonObject();
        assertEquals("certificate_" + key.get("keyId").getAsString() + ".txt", export.get("fileName").getAsString());
        String cert;
        // filePath is relative to workspace/tmp; the file is gzip-compressed Cp1251 text.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File("workspace/tmp", export.get("filePath").getAsString())))) {
            cert = new String(in.readAllBytes(), CP1251);
        }
        assertTrue(cert.contains("Идентификатор ключа: " + key.get("keyId").getAsString()) && cert.contains("ООО Ирис"), cert);
        // Line breaks are removed and both sides upper-cased, so the hex key matches however the
        // certificate wraps or cases it.
        assertTrue(cert.replace("\n", "").toUpperCase().contains(publicKey.toUpperCase()), cert);

        // With a changed last name the owner matches no client of the bank, so systemId comes back
        // as JSON null.
        JsonObject stranger = JsonParser.parseString(call("/remote/newKey", OWNER.replace("Смирнов", "Чужой") + "999999\"}")).getAsJsonObject();
        assertTrue(stranger.get("systemId").isJsonNull(), stranger.toString());
        HttpResponse<String> refused = TestServer.service("/remote/exportKeyCertificate", "{\"keyId\":\"" + stranger.get("keyId").getAsString() + "\"}");
        assertNotEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("не найден у клиента"), refused.body());
    }

    /** A 1C statement of an outside account is booked by the bank (the account opens at the file's first date) and arrives as an operation on the next sync; a file of another format is refused. */
    @Test
    void extOpersArriveAsOperationsAndAnotherFormatIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("ext-opers");
        // A 1C exchange file with CRLF line ends, holding one payment document whose recipient
        // account is the outside account.
        Path statement = Files.write(dir.resolve("st.txt"), ("1CClientBankExchange\r\nВерсияФормата=1.02\r\nДатаНачала=01.12.2026\r\nРасчСчет=40702810500000000070\r\n"
                + "СекцияДокумент=Платежное поручение\r\nНомер=17\r\nДата=10.12.2026\r\nСумма=1234.50\r\nПлательщикСчет=40702810900000000077\r\n"
                + "Плательщик=ООО Клен\r\nПлательщикИНН=7702000077\r\nПлательщикБИК=044525111\r\nПолучательСчет=40702810500000000070\r\n"
                + "Получатель=ООО Ирис\r\nПолучательБИК=044525222\r\nНазначениеПлатежа=Оплата по счету 5\r\nКонецДокумента\r\nКонецФайла\r\n").getBytes(CP1251));
        Path other = Files.write(dir.resolve("other.xml"), "<statement/>".getBytes(CP1251));
        // Backslashes in paths are doubled to keep the JSON valid on Windows. Results come back in
        // filesInfo order, so index 0 is the statement and index 1 is the XML file.
        String items = call("/remote/import/extOpers", "{\"docType\":\"ext_opers\",\"importFormat\":\"1C\",\"filesInfo\":["
                + "{\"path\":\"" + statement.toString().replace("\\", "\\\\") + "\",\"name\":\"st.txt\"},"
                + "{\"path\":\"" + other.toString().replace("\\", "\\\\") + "\",\"name\":\"other.xml\"}]}");
        JsonArray list = JsonParser.parseString(items).getAsJsonArray();
        assertEquals("OK", list.get(0).getAsJsonObject().get("status").getAsString(), items);
        // count is the number of documents booked from the file, here the single payment.
        assertEquals("1", list.get(0).getAsJsonObject().get("count").getAsString(), items);
        assertEquals("ERROR", list.get(1).getAsJsonObject().get("status").getAsString(), items);

        String sync = call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
        assertFalse(sync.contains("\"type\":\"error\""), sync);
        // Reads the client database mounted at login, after the sync has written the bank's new
        // account and operation into it.
        IVelnovioDao client = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
        AccountInfo outside = client.list(AccountInfo.class).stream().filter(a -> "40702810500000000070".equals(a.account)).findFirst().orElseThrow();
        assertEquals("044525222", outside.bic);
        assertEquals("01.12.2026", new java.text.SimpleDateFormat("dd.MM.yyyy").format(outside.openDate), "the account opens at the file's first date");
        // The operation must sit on the new account, carry the purpose and payer account, and have
        // a credit of 1234.50. compareTo ignores scale, so 1234.5 also matches.
        assertTrue(client.list(AccountOperation.class).stream().anyMatch(o -> o.accountId == outside.id && "Оплата по счету 5".equals(o.paymentPurpose)
                && o.credit != null && new BigDecimal("1234.50").compareTo(o.credit) == 0 && "40702810900000000077".equals(o.corrAcc)), sync);
    }

    /** The confirmation means of the client's employees; a key the bank blocked gets none. */
    @Test
    void clientTokensAreTheEmployeesPhones() throws Exception {
        HttpResponse<String> r = get("clientTokens");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject token = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("tokens").get(0).getAsJsonObject();
        assertEquals("SMS", token.get("type").getAsString());
        assertTrue(token.get("owner").getAsString().startsWith("Смирнов Семен"), r.body());
        assertEquals("********0000", token.get("phone").getAsString());
        // Adds a second, blocked employee to this client; that employee's means is expected last
        // in the refreshed list.
        bank("add-employee", login[1], "Блоков", "Борис", "BLOCKED");
        JsonArray tokens = JsonParser.parseString(get("clientTokens").body()).getAsJsonObject().getAsJsonArray("tokens");
        assertEquals("true", token.get("active").getAsString());
        assertEquals("false", tokens.get(tokens.size() - 1).getAsJsonObject().get("active").getAsString(), "a blocked employee's means");

        // A blocked login key makes the whole call fail instead of returning inactive means.
        bank("block-key", login[2]);
        try {
            HttpResponse<String> blocked = get("clientTokens");
            assertNotEquals(200, blocked.statusCode());
            assertTrue(blocked.body().contains("Ключ " + login[2] + " заблокирован"), blocked.body());
        } finally {
            // The key is rebound to the client in finally, so the other tests sharing this login
            // keep working in whatever order JUnit runs them.
            bank("bind-key", login[2], login[1]);
        }
    }

    private static void bank(String... command) throws Exception {
        String[] args = java.util.Arrays.copyOf(command, command.length + 2);
        args[command.length] = "--state";
        args[command.length + 1] = BankServerFixture.state.getPath();
        bankserver.BankServer.main(args);
    }

    /**
     * The service name carries its own query string.
     */
    private static HttpResponse<String> get(String service) throws Exception {
        return TestServer.send("GET", "/protected/services/remote/" + service, null, TestServer.TAB);
    }
}
