/*
 * Integration tests that run a full sync between the client and the bank-server fixture, and also
 * edit the fixture's state directory directly. The class setup installs the firmware, logs one
 * client in, and seeds the bank with a credit, a USD rate, a zero execution delay and an extra row
 * in its banks reference; teardown restores the delay and closes the session. Each test builds
 * documents through DocsTestClient requests, signs them with sign over the session's key, runs one
 * or more syncs, then checks the client database, the sync answer or the bank's documents.json.
 * All tests share the one logged-in client and its database, so records one test adds stay visible
 * to the others.
 */
package com.melrinia.sinker.services.impl.remote;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.services.impl.remote.RemoteIT.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.DocsTestClient;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportTestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SYNCHRONIZER against the bank-server stand-in: refs, statement, a signed payment sent, its status back, a refusal. */
class SyncDocumentsIT {

    /**
     * The client's account that the setup credits and that most payments here are drawn from; the
     * first test checks its statement and balance.
     */
    private static final String ACCOUNT = "40702810000000000006";
    /**
     * The payee's bank as BIC, name, city and correspondent account, in the order the setup writes
     * them as bic, name, city and account; saveAndSign uses the BIC, and the first test looks for
     * the BIC and account among the synced bank refs.
     */
    private static final String[] BANK = {"044525974", "АО ТБанк", "г. Москва", "30101810145250000974"};
    /**
     * Set once in the setup from RemoteIT.login. Index 0 is the signer session used for cmsSign
     * and for closing. Index 1 is the client id that bank commands and mountClientDB take. Index 2
     * is the key id sent as KEY_ID and expected among the bank's signKeys.
     */
    private static String[] login;

    @BeforeAll
    static void registerLoginAndFillTheBank() throws Exception {
        TestServer.installFirmware();
        login = RemoteIT.login("ООО Ландыш", "6", "Орлов", "Олег");
        // Operations and rates are dated today in the dd.MM.yyyy form the bank commands take, so
        // the first test's statement for today's range includes them.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        bank("add-operation", ACCOUNT, today, "credit", "10000", "40702810900000000002", "ООО Контрагент", "Оплата по договору 7");
        // A USD rate of 95.50 per unit; currencyStatementInRoubles derives all its rouble figures
        // from it.
        bank("add-rate", "USD", today, "95.50", "1");
        // With no execution delay, a document the bank accepted is executed by the next sync, so
        // tests run two syncs to see a payment executed.
        bank("set", "execDelaySeconds", "0");
        // the payee's bank, as the bank's reference book of banks lists it
        File banks = new File(BankServerFixture.state, "refs/banks.json");
        // The file is read, the row appended and the whole array written back, so rows already
        // present stay.
        JsonArray rows = JsonParser.parseString(Files.readString(banks.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
        JsonObject row = new JsonObject();
        row.addProperty("bic", BANK[0]);
        row.addProperty("name", BANK[1]);
        row.addProperty("city", BANK[2]);
        row.addProperty("account", BANK[3]);
        rows.add(row);
        Files.writeString(banks.toPath(), rows.toString(), StandardCharsets.UTF_8);
    }

    @AfterAll
    static void logout() throws Exception {
        // Puts the execution delay back to 30 seconds and unmounts the client database before the
        // signer session is closed.
        bank("set", "execDelaySeconds", "30");
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
        TestServer.service("/signerSession/close/" + login[0], "");
    }

    @Test
    void refsStatementSignedPaymentAndItsStatuses() throws Exception {
        // The first sync brings the bank's references, the seeded credit and the USD rate into the
        // client.
        sync();
        IVelnovioDao bank = Handler.getIbankDao();
        assertTrue(bank.list(RussianSWIFTInfo.class).stream().anyMatch(b -> BANK[0].equals(b.bic) && BANK[3].equals(b.account)));
        assertTrue(bank.list(CurrencyInfo.class).stream().anyMatch(c -> "USD".equals(c.iso_code) && "840".equals(c.num_code)));
        // compareTo is used so that a rate stored with another scale, such as 95.5, still matches
        // 95.50.
        assertTrue(bank.list(Rate.class).stream().anyMatch(r -> "USD".equals(r.isoCode) && new BigDecimal("95.50").compareTo(r.cbr) == 0));
        assertTrue(operations().stream().anyMatch(o -> o.credit != null && new BigDecimal("10000").compareTo(o.credit) == 0
                && "Оплата по договору 7".equals(o.paymentPurpose)));

        // Saved and signed but not yet synced, the payment for 2500.00 has only the client's id.
        long id = saveAndSign(login, ACCOUNT, "2500.00", null);
        // signed and not yet sent: the bank has given it no id, it prints with its stamp
        String number = DocsTestClient.load(id).getAsJsonObject("content").get("NUM_DOC").getAsString();
        // The printout groups thousands with a space, so 2500.00 appears as 2 500.00.
        assertTrue(ExportTestClient.pdfText("doc/payment", id).contains("2 500.00"));
        // This sync sends the signed payment; shown picks the answer line for DOC.id, which must
        // say OK with the bank's acceptance text.
        String sent = sync();
        assertEquals("OK", shown(sent, id).get("STATUS").getAsString(), sent);
        assertTrue(shown(sent, id).get("TEXT").getAsString().contains("Принят банком"), sent);
        // no delay at the bank: its SYNCSTATUSES step of the same sync already moved the document on
        assertEquals(5, DocsTestClient.load(id).get("status").getAsInt(), sent);
        // sent and answered by the bank: the list no longer shows it waiting to be sent
        assertEquals("0", data("DOC_LIST", params("DT", "doc/payment", "DOC_ID", String.valueOf(id)), null).getAsJsonObject()
                .getAsJsonArray("content").get(0).getAsJsonObject().get("SS").getAsString());
        // documents.json is the bank's own record of what it received. The check expects the exact
        // pretty-printed layout of a signKeys array holding only this client's key id, so any
        // change to the indentation in that file breaks it.
        String bankDocs = Files.readString(new File(BankServerFixture.state, "documents.json").toPath(), StandardCharsets.UTF_8);
        assertTrue(bankDocs.contains("\"signKeys\": [\n      \"" + login[2] + "\"\n    ]"), "the bank checked the signature: " + bankDocs);

        // The second sync lets the bank execute the accepted payment and bring back its debit;
        // status 6 is expected, and a debit of 2500 carrying the client's document number and a
        // date.
        sync();
        assertEquals(6, DocsTestClient.load(id).get("status").getAsInt());
        assertTrue(operations().stream().anyMatch(o -> o.debit != null && new BigDecimal("2500").compareTo(o.debit) == 0
                && number.equals(o.documentNumber) && o.documentDate != null));
        // the balance the bank gave in that sync is the closing balance of its statement
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // The extract for today's range only; its header's OB field holds the closing balance
        // compared below.
        String closing = data("CREATE_VIP", params("ACCS", ACCOUNT, "BIC", "044525225", "TYPE", "doc/extract", "BDATE", today, "EDATE", today), null)
                .getAsJsonObject().getAsJsonObject("header").get("OB").getAsString();
        // Scans every account and keeps the last one whose NUMBER equals ACCOUNT; if none matches
        // it stays null, and the next assertion fails with a NullPointerException.
        JsonObject account = null;
        for (JsonElement a : data("CLIENT_INFO", params(), null).getAsJsonObject().getAsJsonArray("accounts"))
            account = ACCOUNT.equals(a.getAsJsonObject().get("NUMBER").getAsString()) ? a.getAsJsonObject() : account;
        // Whitespace is stripped because the extract prints grouped amounts such as 7 500.00,
        // which BigDecimal would refuse to parse; compareTo ignores any scale difference between
        // the two values.
        assertEquals(0, new BigDecimal(closing.replaceAll("\\s", "")).compareTo(account.get("BALANCE").getAsBigDecimal()), closing + " " + account);
    }

    /**
     * A payment to another account the bank holds credits it there; the credit names the payer's bank, the branch at the payer's
     * BIC, and the debit the payee's KPP.
     */
    @Test
    void creditOfAPaymentToAnAccountHeldHere() throws Exception {
        // Opens a second account with a zero balance for the same client at the bank; the sync
        // brings it into the client before the payment to it is made.
        bank("add-account", login[1], "40702810900000000106", "0");
        sync();
        // A payment of 700.00 from ACCOUNT to the new account, naming a payee KPP that the debit
        // must carry back.
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment", "acc", ACCOUNT, "bic", "044525225"), null).getAsJsonObject();
        doc.addProperty("AMOUNT", "700.00");
        doc.addProperty("RCPT_NAME", "ООО Ландыш");
        doc.addProperty("RCPT_ACCOUNT", "40702810900000000106");
        doc.addProperty("RCPT_KPP", "770101001");
        doc.addProperty("RCPT_BANK_BIC", "044525999");
        doc.addProperty("QUEUE", "5");
        doc.addProperty("PAYMENT_DETAILS", "Перевод между своими счетами");
        long id = data("SAVE_DOC", params("Content-Type", "doc/payment"), doc).getAsLong();
        // SIGN_DOC answers "1" in its data field on success; a refusal puts a message there
        // instead, as letterAndSalaryRegistrySignedByTheirCategory shows.
        assertEquals("1", sign(login, "doc/payment", id, null).get("data").getAsString());
        // The first sync sends the payment; the second brings the executed debit and the matching
        // credit on the payee's account.
        sync();
        sync();
        // The first credit of exactly 700 is taken; orElseThrow fails the test if the bank booked
        // none.
        AccountOperation credit = operations().stream().filter(o -> o.credit != null && new BigDecimal("700").compareTo(o.credit) == 0)
                .findFirst().orElseThrow();
        assertEquals(List.of("044525225", "30101810400000000225"), List.of(credit.corrBankBic, credit.corrBankAcc));
        assertTrue(operations().stream().anyMatch(o -> o.debit != null && new BigDecimal("700").compareTo(o.debit) == 0
                && "770101001".equals(o.rcptKpp)), "the debit names the payee's KPP");
    }

    /**
     * The statement of a currency account gives its operations (a transfer abroad and a purchase the bank executed) and their rouble
     * equivalents at the CB rate of the day, from the rouble equivalent of the account's opening balance.
     */
    @Test
    void currencyStatementInRoubles() throws Exception {
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // A USD account opened with 20 and credited 100 today, both before the first sync brings
        // it in.
        bank("add-account", login[1], "40702840000000000106", "20");
        bank("add-operation", "40702840000000000106", today, "credit", "100", "30111840000000000001", "ACME Inc", "Payment for goods");
        sync();
        // an executed transfer abroad debits the account
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/currency_payment", "acc", "40702840000000000106", "bic", "044525999"), null)
                .getAsJsonObject();
        // Once executed, the transfer abroad of 40.00 USD debits the currency account.
        doc.addProperty("AMOUNT", "40.00");
        doc.addProperty("CURRENCY", "USD");
        doc.addProperty("RCPT_NAME", "ACME Inc");
        doc.addProperty("RCPT_ACCOUNT", "DE89370400440532013000");
        long id = data("SAVE_DOC", params("Content-Type", "doc/currency_payment"), doc).getAsLong();
        assertEquals("1", sign(login, "doc/currency_payment", id, null).get("data").getAsString());
        // a purchase of 50.00 USD for 4800.00 roubles from the rouble account
        long purchase = data("SAVE_DOC", params("Content-Type", "doc/currency_purchase"), Map.of("NUM_DOC", "11", "DATE_DOC", today,
                "PURCHASE_CURRENCY", "USD", "PURCHASE_SUM", "50.00", "SALE_SUM", "4800.00", "PURCHASE_RATE", "96.00")).getAsLong();
        // Both documents are signed before the two syncs: the first sends them and the second
        // executes them.
        assertEquals("1", sign(login, "doc/currency_purchase", purchase, null).get("data").getAsString());
        sync();
        sync();
        assertEquals(6, data("LOAD_DOC", params("Content-Type", "doc/currency_payment", "ID", String.valueOf(id)), null).getAsJsonObject()
                .get("status").getAsInt());
        JsonObject vip = data("CREATE_VIP", params("ACCS", "40702840000000000106", "BIC", "044525999", "TYPE", "doc/extract",
                "BDATE", today, "EDATE", today), null).getAsJsonObject();
        JsonObject header = vip.getAsJsonObject("header");
        // The purchase also books a 4800 debit on the rouble side, naming the currency account and
        // the client's name as correspondent.
        assertTrue(operations().stream().anyMatch(o -> o.debit != null && new BigDecimal("4800").compareTo(o.debit) == 0
                && "40702840000000000106".equals(o.corrAcc) && "ООО Ландыш".equals(o.corrName)), "the purchase's roubles");
        // Worked through with the 95.50 rate. The opening 20.00 gives IBN 1910.00. Credits are 100
        // plus the bought 50.00, so CVN is 150 × 95.50 = 14325.00. The 40.00 debit gives DVN
        // 3820.00. OB is 20 + 150 − 40 = 130.00, and OBN is 1910.00 + 14325.00 − 3820.00 =
        // 12415.00.
        assertEquals(List.of("USD", "20.00", "1910.00", "130.00", "14325.00", "3820.00", "12415.00"), List.of(header.get("CURRENCY").getAsString(),
                header.get("IB").getAsString(), header.get("IBN").getAsString(), header.get("OB").getAsString(), header.get("CVN").getAsString(),
                header.get("DVN").getAsString(), header.get("OBN").getAsString()), header.toString());
    }

    /** The client's key records (GET_KEYS_INFO, the print stamps' validity) carry what the bank knows of the key. */
    @Test
    void keyRecordsCarryTheBanksValidityStateAndLastLogin() throws Exception {
        // A sync brings the bank's key records into the client before GET_KEYS_INFO reads them.
        sync();
        // Keeps the last record whose ID is this client's key id; it stays null if none matches.
        JsonObject key = null;
        for (JsonElement k : data("GET_KEYS_INFO", params(), null).getAsJsonObject().getAsJsonArray("content"))
            key = login[2].equals(k.getAsJsonObject().get("ID").getAsString()) ? k.getAsJsonObject() : key;
        // The expected end date is a year from now: 365 × 86400000 milliseconds, where the long
        // literal keeps the product from overflowing int. It is formatted as dd.MM.yyyy, like the
        // record.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 365 * 86400000L)),
                key.get("ED").getAsString(), "a year from the key's registration today");
        assertEquals("2", key.get("ST").getAsString(), "active");
        assertTrue(key.has("LD"), key.toString());
    }

    /** The logins come with the client info only when there is one since the client's last sync (its login_info timestamp). */
    @Test
    void noLoginsWithoutANewOne() throws Exception {
        // The first sync takes any login recorded since the last sync, so the second sync has none
        // and its answer must not contain REQULoginInfo.
        sync();
        String quiet = sync();
        assertFalse(quiet.contains("REQULoginInfo"), quiet);
    }

    /** A sync of one client's database in a session of another client's key is refused: nothing of the other client comes in. */
    @Test
    void syncWithAnotherClientsKeyIsRefused() throws Exception {
        // Logging in as a second client puts the session on that client's key; the first client's
        // database is then mounted and synced under it.
        String[] other = RemoteIT.login("ООО Клевер", "61", "Зайцев", "Захар");
        try {
            call("/sinkerTransportBridge/mountClientDB/" + login[1], "");
            String r = call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
            // The whole sync answer must carry an error, and the first client's info must not
            // mention the second client.
            assertTrue(r.contains("\"type\":\"error\""), r);
            assertFalse(data("CLIENT_INFO", params(), null).toString().contains("ООО Клевер"));
        } finally {
            // Even when the test fails, the second session is closed, the first is shared again
            // and the first client's database is remounted, because the other tests use that
            // session and database.
            call("/signerSession/close/" + other[0], "");
            call("/signerSession/shared/" + login[0], "");
            call("/sinkerTransportBridge/mountClientDB/" + login[1], "");
        }
    }

    /** A signature over other data does not verify at the bank: the document comes back rejected with the bank's reason. */
    @Test
    void documentWithASignatureThatDoesNotVerifyIsRejected() throws Exception {
        sync(); // the client's keys (KeyInfo) come with the client info
        // The stored amount is 300.00 while the signed text says 301.00, so the bank's hash of the
        // document differs from the one that was signed.
        long id = saveAndSign(login, ACCOUNT, "300.00", "301.00");
        String answer = sync();
        JsonObject shown = shown(answer, id);
        // The answer line for DOC.id reports ERR with the key id and the mismatch text; the
        // document then has status 7, and the bank's comment and history carry the same text.
        assertEquals("ERR", shown.get("STATUS").getAsString(), answer);
        assertTrue(shown.get("TEXT").getAsString().contains("ключ " + login[2] + ": хэш подписанных данных не совпадает"), answer);
        JsonObject doc = DocsTestClient.load(id);
        assertEquals(7, doc.get("status").getAsInt());
        assertTrue(doc.get("bankComment").getAsString().contains("хэш подписанных данных не совпадает"), doc.toString());
        String history = data("GET_DOC_HIST", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), null).getAsJsonObject().get("history").getAsString();
        assertTrue(history.contains("хэш подписанных данных не совпадает"), history);
    }

    /**
     * The sign category of the document's meta picks the bank's signing settings: a letter without an
     * account and a currency sale by their type, a letter and a salary registry on the client's account by
     * the account; the bank gave no right on salary registries by type, so signing one without an account
     * gets the code's refusal naming the type.
     */
    @Test
    void letterAndSalaryRegistrySignedByTheirCategory() throws Exception {
        sync();
        long letter = data("SAVE_DOC", params("Content-Type", "doc/letter"), Map.of("NUM_DOC", "5", "DATE_DOC", "14.12.2026",
                "SUBJ_LETTER", "Сверка", "LETTER_BODY", "Прошу провести сверку")).getAsLong();
        // The attachment travels as the hex of its UTF-8 bytes; the same hex string is later
        // looked for under the file name in the bank's documents.json.
        String act = com.melrinia.util.Utils.bytesToHex("Акт сверки".getBytes(StandardCharsets.UTF_8));
        data("SAVE_ATTACH", params("NAME", "акт.txt", "DOC_TYPE", "doc/letter", "DOC_ID", String.valueOf(letter)), act);
        assertEquals("1", sign(login, "doc/letter", letter, null).get("data").getAsString());
        long onAccount = data("SAVE_DOC", params("Content-Type", "doc/letter"), Map.of("NUM_DOC", "6", "DATE_DOC", "14.12.2026",
                "SUBJ_LETTER", "Выписка", "CLN_ACCOUNT", ACCOUNT)).getAsLong();
        assertEquals("1", sign(login, "doc/letter", onAccount, null).get("data").getAsString());
        long registry = data("SAVE_DOC", params("Content-Type", "doc/salary_registry"), Map.of("NUM_DOC", "7", "DATE_DOC", "14.12.2026",
                "ACCOUNT", ACCOUNT, "TOTAL_SALARY", "1000.00", "EMPLOYEES", java.util.List.of(Map.of("LAST_NAME", "Иванов", "AMOUNT", "1000.00")))).getAsLong();
        assertEquals("1", sign(login, "doc/salary_registry", registry, null).get("data").getAsString());
        assertEquals(1, data("LOAD_DOC", params("Content-Type", "doc/salary_registry", "ID", String.valueOf(registry)), null)
                .getAsJsonObject().get("status").getAsInt());

        // an imported registry without a settlement document has no account: it is signed by its type
        long noAccount = data("SAVE_DOC", params("Content-Type", "doc/salary_registry"), Map.of("NUM_DOC", "9", "DATE_DOC", "14.12.2026")).getAsLong();
        // Without ACCOUNT the registry is signed by its type, for which the bank gave no right, so
        // SIGN_DOC answers with the refusal text naming the document type instead of "1".
        assertEquals("Нет прав на подпись документов \"Зарплатная ведомость\"", sign(login, "doc/salary_registry", noAccount, null).get("data").getAsString());
        long sale = data("SAVE_DOC", params("Content-Type", "doc/currency_sale"), Map.of("NUM_DOC", "8", "DATE_DOC", "14.12.2026",
                "SALE_CURRENCY", "USD", "SALE_SUM", "10.00")).getAsLong();
        assertEquals("1", sign(login, "doc/currency_sale", sale, null).get("data").getAsString());
        // the bank checks the registry's text: its employee's empty fields signed empty, as the client sends them
        String sent = sync();
        assertEquals("OK", shown(sent, registry).get("STATUS").getAsString(), sent);
        // the letter's attachment went to the bank with it
        String bankDocs = Files.readString(new File(BankServerFixture.state, "documents.json").toPath(), StandardCharsets.UTF_8);
        assertTrue(bankDocs.contains("\"акт.txt\": \"" + act + "\""), bankDocs);
    }

    /**
     * A recall of a payment the bank has accepted and not yet executed stops it: the payment comes back rejected as recalled, never
     * executed. The bank executes at the start of a sync, so both go in one sync: the payment is accepted, then recalled.
     */
    @Test
    void recallStopsAnAcceptedPayment() throws Exception {
        // The payment and the recall are both signed before any sync, so they reach the bank
        // together.
        long payment = saveAndSign(login, ACCOUNT, "100.00", null);
        long recall = data("SAVE_DOC", params("Content-Type", "doc/recall"), Map.of("NUM_DOC", "31", "DATE_DOC", "14.12.2026",
                "RECALL_DOC_TYPE", "doc/payment", "RECALL_DOC_ID", String.valueOf(payment), "REASON", "Ошибка в реквизитах")).getAsLong();
        assertEquals("1", sign(login, "doc/recall", recall, null).get("data").getAsString());
        // After two syncs the payment must be at status 7 with a bank comment citing recall 31,
        // and the recall itself at status 6.
        sync();
        sync();
        JsonObject recalled = DocsTestClient.load(payment);
        assertEquals(7, recalled.get("status").getAsInt(), recalled.toString());
        assertTrue(recalled.get("bankComment").getAsString().contains("отзыв № 31"), recalled.toString());
        assertEquals(6, data("LOAD_DOC", params("Content-Type", "doc/recall", "ID", String.valueOf(recall)), null).getAsJsonObject().get("status").getAsInt());
    }

    /** An executed salary registry on the organization's account books its total on that account, to the salary transit account. */
    @Test
    void executedSalaryRegistryDebitsTheAccount() throws Exception {
        // Credits 2000 to ACCOUNT today, more than the registry's total of 1234.56, which is
        // 1000.00 plus 234.56 over its two employees.
        bank("add-operation", ACCOUNT, new SimpleDateFormat("dd.MM.yyyy").format(new Date()), "credit", "2000", "40702810900000000002",
                "ООО Контрагент", "Оплата по договору 8");
        sync();
        long registry = data("SAVE_DOC", params("Content-Type", "doc/salary_registry"), Map.of("NUM_DOC", "41", "DATE_DOC", "14.12.2026",
                "ACCOUNT", ACCOUNT, "EMPLOYEES_QUANTITY", "2", "TOTAL_SALARY", "1234.56", "EMPLOYEES", List.of(
                        Map.of("LAST_NAME", "Иванов", "FIRST_NAME", "Иван", "ACCOUNT", "40817810000000000011", "AMOUNT", "1000.00"),
                        Map.of("LAST_NAME", "Петров", "FIRST_NAME", "Петр", "ACCOUNT", "40817810000000000022", "AMOUNT", "234.56")))).getAsLong();
        assertEquals("1", sign(login, "doc/salary_registry", registry, null).get("data").getAsString());
        // Three syncs run before status 6 is expected; the debit is then found by the registry's
        // number 41 and its total.
        sync();
        sync();
        sync();
        assertEquals(6, data("LOAD_DOC", params("Content-Type", "doc/salary_registry", "ID", String.valueOf(registry)), null)
                .getAsJsonObject().get("status").getAsInt());
        assertTrue(operations().stream().anyMatch(o -> o.debit != null && new BigDecimal("1234.56").compareTo(o.debit) == 0
                && "41".equals(o.documentNumber)), "the registry's total debited");
    }

    /** A 1C salary registry naming a payment order signed but not yet sent links it by the client's id (the bank's is not known yet). */
    @Test
    void importedRegistryLinksAnUnsentPaymentByItsId() throws Exception {
        // Gives this client read-write rights on payments, adds a salary transit account record
        // and turns off the employee check against the reference, before the sync brings these
        // settings in.
        bank("set-permission", login[1], "doc/payment", "rw");
        BankServerFixture.addRecords("salary_transit_accounts", login[1], "[{externalId:61,TRANSIT_ACC_NUM:'40702810900000000002',"
                + "TRANSIT_ACC_BIC:'" + BANK[0] + "',COMMENTS:'Зарплата',IS_FEE_ACC:'0'}]");
        bank("set-property", login[1], "documents.salary_registry.check_employees_by_ref.enable", "false");
        sync();
        // The payment is signed but not synced, so it exists only under the client's id.
        long payment = saveAndSign(login, ACCOUNT, "300.00", null);
        JsonObject order = data("LOAD_DOC", params("Content-Type", "doc/payment", "ID", String.valueOf(payment)), null).getAsJsonObject()
                .getAsJsonObject("content");
        // The 1C file names the payment by its number and its date, converted from dd.MM.yyyy to
        // the file's yyyy-MM-dd. It lists one employee whose 300.00 matches the control total.
        java.nio.file.Path dir = Files.createTempDirectory("sync-it");
        Files.writeString(dir.resolve("registry.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<СчетаПК НомерРеестра=\"44\" "
                + "ДатаФормирования=\"2026-12-14\" БИК=\"044525225\"><ПлатежноеПоручение>" + order.get("NUM_DOC").getAsString() + "</ПлатежноеПоручение>"
                + "<ДатаПлатежногоПоручения>" + new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd.MM.yyyy").parse(order.get("DATE_DOC").getAsString()))
                + "</ДатаПлатежногоПоручения><ЗачислениеЗарплаты><Сотрудник Нпп=\"1\"><Фамилия>Иванов</Фамилия><Имя>Иван</Имя>"
                + "<ЛицевойСчет>40817810000000000011</ЛицевойСчет><Сумма>300.00</Сумма></Сотрудник></ЗачислениеЗарплаты>"
                + "<КонтрольныеСуммы><СуммаИтого>300.00</СуммаИтого></КонтрольныеСуммы></СчетаПК>", StandardCharsets.UTF_8);
        // The upload body is the format header and the directory with its file names, joined by a
        // semicolon. IMPORT_DOCUMENTS then returns one result per file, and the first must be
        // IMPORTED.
        data("IMPORT_UPLOAD", params(), "{\"IMPORT-FORMAT\":\"1C\"};{\"path\":\"" + dir + "\",\"fileNames\":[\"registry.xml\"]}");
        JsonObject result = data("IMPORT_DOCUMENTS", params(), null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("IMPORTED", result.get("state").getAsString(), result.toString());
        // The first settlement document linked to the imported registry must carry the payment's
        // client id in ID_DOC.
        JsonObject settlement = data("LOAD_DOC", params("Content-Type", "doc/salary_registry", "ID", result.get("docId").getAsString()), null)
                .getAsJsonObject().getAsJsonObject("content").getAsJsonArray("DOCUMENTS").get(0).getAsJsonObject();
        assertEquals(String.valueOf(payment), settlement.get("ID_DOC").getAsString(), settlement.toString());
    }

    /** The last line the sync showed for the document. */
    private static JsonObject shown(String answer, long id) {
        // Scans every message in the answer's data array and keeps the last one whose data.ID is
        // DOC. followed by the id, so a later line wins over an earlier one. It returns null if
        // the document is not mentioned, and callers then fail on get.
        JsonObject shown = null;
        for (JsonElement m : JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("data")) {
            if (("DOC." + id).equals(m.getAsJsonObject().getAsJsonObject("data").get("ID").getAsString())) {
                shown = m.getAsJsonObject().getAsJsonObject("data");
            }
        }
        return shown;
    }

    private static String sync() throws Exception {
        // The same request that starts a full sync from the page. An answer containing an error
        // type fails the calling test; otherwise the raw JSON is returned for shown.
        String r = call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
        assertTrue(!r.contains("\"type\":\"error\""), r);
        return r;
    }

    /** A payment saved through the Handler keys and signed as the page signs it (FIELD=value lines, cp1251); signedAmount forges the signed text. */
    static long saveAndSign(String[] login, String account, String amount, String signedAmount) throws Exception {
        // Starts from the CREATE_DOCUMENT template for the given account and fills in the payee at
        // BANK's BIC, with a fixed INN, account and details.
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment", "acc", account, "bic", "044525225"), null).getAsJsonObject();
        doc.addProperty("AMOUNT", amount);
        doc.addProperty("RCPT_NAME", "ООО Контрагент");
        doc.addProperty("RCPT_INN", "7702000002");
        doc.addProperty("RCPT_ACCOUNT", "40702810900000000002");
        doc.addProperty("RCPT_BANK_BIC", BANK[0]);
        doc.addProperty("QUEUE", "5");
        doc.addProperty("PAYMENT_DETAILS", "Оплата по счету 12");
        long id = data("SAVE_DOC", params("Content-Type", "doc/payment"), doc).getAsLong();
        // Fails the test unless SIGN_DOC answers "1".
        assertEquals("1", sign(login, "doc/payment", id, signedAmount).get("data").getAsString());
        return id;
    }

    /** SIGN_DOC of the document as the page signs it (FIELD=value lines, cp1251); signedAmount forges the signed text. */
    private static JsonObject sign(String[] login, String type, long id, String signedAmount) throws Exception {
        // The signed text is rebuilt from the content as loaded: one FIELD=value line per field,
        // in the content's order, encoded in Cp1251.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        JsonObject content = data("LOAD_DOC", params("Content-Type", type, "ID", String.valueOf(id)), null).getAsJsonObject().getAsJsonObject("content");
        for (Map.Entry<String, JsonElement> e : content.entrySet()) {
            // A null value signs as an empty string and a nested object as its JSON text;
            // signedAmount, when given, replaces AMOUNT only in the signed text, not in the stored
            // document.
            String value = signedAmount != null && "AMOUNT".equals(e.getKey()) ? signedAmount
                    : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().isJsonNull() ? "" : e.getValue().toString();
            if (e.getValue().isJsonArray()) { // list records as LIST.n.FIELD lines, values as the page's script shows them
                // Each record i of a list yields lines like EMPLOYEES.0.AMOUNT=1000.00, with
                // non-primitive values written as JSON text.
                for (int i = 0; i < e.getValue().getAsJsonArray().size(); i++)
                    for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonArray().get(i).getAsJsonObject().entrySet())
                        text.write((e.getKey() + "." + i + "." + f.getKey() + "=" + (f.getValue().isJsonPrimitive() ? f.getValue().getAsString()
                                : f.getValue().toString()) + "\n").getBytes(Charset.forName("Cp1251")));
                continue;
            }
            text.write((e.getKey() + "=" + value + "\n").getBytes(Charset.forName("Cp1251")));
        }
        // The signer session signs the hex of those bytes with the session's key; the signature
        // goes to SIGN_DOC with the key id and the current time.
        String sign = call("/signerSession/cmsSign/" + login[0], "{\"data\":\"" + com.melrinia.util.Utils.bytesToHex(text.toByteArray()) + "\"}");
        return DocsTestClient.request("SIGN_DOC", params("Content-Type", type, "ID", String.valueOf(id), "SIGN", sign,
                "KEY_ID", login[2], "TIMESTAMP", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())), null);
    }

    private static java.util.List<AccountOperation> operations() throws Exception {
        // Creates a new DAO over the client database on each call, so each list reflects the
        // operations the latest sync stored.
        return DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase()).list(AccountOperation.class);
    }

    private static void bank(String... command) throws Exception {
        // Copies the command into an array two longer and appends the --state option with the
        // fixture's state directory, so every command acts on the bank state the tests also read.
        String[] args = java.util.Arrays.copyOf(command, command.length + 2);
        args[command.length] = "--state";
        args[command.length + 1] = BankServerFixture.state.getPath();
        bankserver.BankServer.main(args);
    }
}
