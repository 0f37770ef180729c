/*
 * Tests the life of a payment and related documents through the Handler keys. One client, 774, is
 * registered before the class and logged out after it, and is mounted again before each test.
 * Covered are templates, saving and versions, field checks, comments, the read flag, recipients,
 * state changes with their history, links, signing with the registration's key, and deletion. The
 * tests share this client's database, so each creates its own payments through savePayment and
 * asserts only about those, apart from the document numbering.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.load;
import static com.melrinia.sinker.DocsTestClient.ok;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static com.melrinia.sinker.DocsTestClient.savePayment;
import static com.melrinia.sinker.DocsTestClient.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.melrinia.sinker.core.DocLinks;

/** The life of a document through the Handler keys. */
class DocumentLifecycleIT {

    private static DocsTestClient client;

    @BeforeAll
    static void createClient() throws Exception {
        client = new DocsTestClient("774");
    }

    @AfterAll
    static void logout() throws Exception {
        client.close();
    }

    @BeforeEach
    void mount() throws Exception {
        // Mounting before each test also makes this client the one savePayment pays from, whatever
        // was mounted before.
        client.mount();
    }

    @Test
    void createSaveLoadChangeAndSaveAgain() throws Exception {
        // Without a bic the template still takes the payer's name and account from the client's
        // data.
        JsonObject template = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment", "acc", client.account), null).getAsJsonObject();
        assertEquals("ООО Ромашка", template.get("PAYER_NAME").getAsString());
        assertEquals(client.account, template.get("PAYER_ACCOUNT").getAsString());
        // a payment request is the client's claim: the client is its recipient, the payer is left to fill
        JsonObject claim = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment_request", "acc", client.account, "bic", DocsTestClient.BIC), null).getAsJsonObject();
        // The five fields are joined with ':' and compared at once; the two empty ends are the
        // payer's name and bank BIC.
        assertEquals("ООО Ромашка:" + client.account + ":" + DocsTestClient.BIC + "::", claim.get("RCPT_NAME").getAsString() + ":" + claim.get("RCPT_ACCOUNT").getAsString()
                + ":" + claim.get("RCPT_BANK_BIC").getAsString() + ":" + claim.get("PAYER_NAME").getAsString() + ":" + claim.get("PAYER_BANK_BIC").getAsString());
        // the client's bank by the BIC, as GET_BANK gives it; a salary registry's organization in its own fields
        JsonObject bank = data("GET_BANK", params("BIC", DocsTestClient.BIC), null).getAsJsonObject();
        // The recipient bank's name and account must equal what GET_BANK gives for the same BIC.
        assertEquals(bank.get("NAME").getAsString() + ":" + bank.get("ACCOUNT").getAsString(), claim.get("RCPT_BANK_NAME").getAsString() + ":" + claim.get("RCPT_BANK_ACC").getAsString());
        JsonObject registry = data("CREATE_DOCUMENT", params("Content-Type", "doc/salary_registry", "acc", client.account, "bic", DocsTestClient.BIC), null).getAsJsonObject();
        // The registry's INN is compared with the payer INN the payment template gave.
        assertEquals("ООО Ромашка:" + template.get("PAYER_INN").getAsString() + ":" + DocsTestClient.BIC + ":" + bank.get("NAME").getAsString(), registry.get("CLIENT_NAME").getAsString()
                + ":" + registry.get("CLIENT_INN").getAsString() + ":" + registry.get("BIC").getAsString() + ":" + registry.get("CLIENT_BANK_NAME").getAsString());
        // a currency payment's and a currency sale's bank of the client
        JsonObject transfer = data("CREATE_DOCUMENT", params("Content-Type", "doc/currency_payment", "acc", client.account, "bic", DocsTestClient.BIC), null).getAsJsonObject();
        JsonObject sale = data("CREATE_DOCUMENT", params("Content-Type", "doc/currency_sale", "acc", client.account, "bic", DocsTestClient.BIC), null).getAsJsonObject();
        assertEquals(DocsTestClient.BIC + ":" + bank.get("NAME").getAsString() + ":" + bank.get("NAME").getAsString(), transfer.get("CLN_BNK_RUS_BIC").getAsString()
                + ":" + transfer.get("CLN_BNK_RUS_NAME").getAsString() + ":" + sale.get("CLN_BNK_NAME").getAsString());
        long id = savePayment("1500.00", "ООО Лютик");
        int number = load(id).getAsJsonObject("content").get("NUM_DOC").getAsInt();
        // The next template proposes the saved document's number plus one.
        assertEquals(number + 1, data("CREATE_DOCUMENT", params("Content-Type", "doc/payment"), null).getAsJsonObject().get("NUM_DOC").getAsInt());

        JsonObject doc = load(id);
        // A newly saved payment has status 100.
        assertEquals(100, doc.get("status").getAsInt());
        JsonObject content = doc.getAsJsonObject("content");
        content.addProperty("AMOUNT", "1600.50");
        // Saving with an ID updates that document and returns the same id.
        assertEquals(id, data("SAVE_DOC", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), content).getAsLong());
        JsonObject saved = load(id);
        assertEquals("1600.50", saved.getAsJsonObject("content").get("AMOUNT").getAsString());
        // After one resave the version is 1.
        assertEquals(1, saved.get("version").getAsInt());

        // A single space counts as empty, and the message quotes the field's label.
        content.addProperty("RCPT_NAME", " ");
        JsonObject empty = request("SAVE_DOC", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), content);
        assertEquals("error", empty.get("type").getAsString());
        assertEquals("Поле \"Получатель\" обязательно для заполнения", empty.get("data").getAsString());
    }

    @Test
    void commentReadRecipientsStateAndLinks() throws Exception {
        long id = savePayment("10", "ИП Петров");
        long other = savePayment("20", "ИП Сидоров");
        String sid = String.valueOf(id);
        data("STORE_CLIENT_COMMENT", params("ID", sid, "COMMENT", "Срочно"), null);
        assertEquals("Срочно", load(id).get("clientComment").getAsString());
        data("DEL_CLIENT_COMMENT", params("ID", sid), null);
        // Once deleted, the comment comes back as JSON null, not as an empty string.
        assertTrue(load(id).get("clientComment").isJsonNull());

        // READED "0" marks the document unread; with no READED it is marked read.
        data("SET_DOC_READED", params("ID", sid, "READED", "0"), null);
        assertEquals(false, load(id).get("readed").getAsBoolean());
        data("SET_DOC_READED", params("ID", sid), null);
        assertEquals(true, load(id).get("readed").getAsBoolean());

        // Recipients are separated by ';', and the empty entry between them is skipped, giving
        // [101,102].
        data("SAVE_DOC_RCPT", params("ID", sid, "RCPT", "101;;102"), null);
        assertEquals("[101,102]", ok(service("GET", "/docs/payment/" + id + "/recipients", null)));
        // the ids as numbers, as the recipients service gives them, through a transaction
        data("TRANSACTION", params(), java.util.List.of(Map.of("command", "SAVE_RECIPIENTS", "params", Map.of("id", sid, "recipients", java.util.List.of(103, 104)))));
        assertEquals("[103,104]", ok(service("GET", "/docs/payment/" + id + "/recipients", null)));

        data("CHANGE_DOC_STATE", params("ID", String.valueOf(other), "STATUS", "7", "MOTIVE", "Отказ"), null);
        assertEquals(7, load(other).get("status").getAsInt());
        // The state change's motive is recorded in the history after "5=".
        assertTrue(data("GET_DOC_HIST", params("Content-Type", "doc/payment", "ID", String.valueOf(other)), null)
                .getAsJsonObject().get("history").getAsString().contains("5=Отказ"));
        // A non-numeric STATUS is refused as an error response.
        assertEquals("error", request("CHANGE_DOC_STATE", params("ID", sid, "STATUS", "x"), null).get("type").getAsString());

        Map<String, String> link = params("action", "add", "listenerType", "doc/payment", "listenerId", String.valueOf(other),
                "notifierType", "doc/payment", "notifierId", sid);
        data("HANDLE_DOC_LINKS", link, null);
        // The stored link is read straight from the database file; targetType holds the type sent
        // in the request.
        DocLinks stored = client.withDao(dao -> dao.listDocLinks(id, other).get(0));
        assertEquals("doc/payment", stored.targetType);
        // one link per notifier document
        link.put("listenerId", String.valueOf(savePayment("30", "ИП Орлов")));
        // A second link from the same notifier to another listener is refused.
        assertEquals("error", request("HANDLE_DOC_LINKS", link, null).get("type").getAsString());
    }

    @Test
    void signWithAKeyOfTheSigner() throws Exception {
        long id = savePayment("700.00", "ООО Лютик");
        // the key of the registration, which the sync wrote as the client's KeyInfo
        String sid = client.login[0];
        // login[2] is the key id of the registration, written by the sync as the client's KeyInfo.
        String keyId = client.login[2];

        // the page signs the text form of the document: FIELD=value lines in cp1251
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (Map.Entry<String, JsonElement> e : load(id).getAsJsonObject("content").entrySet()) {
            // Each line is FIELD=value in the order of the content object, encoded in cp1251
            // before being signed.
            text.write((e.getKey() + "=" + e.getValue().getAsString() + "\n").getBytes(Charset.forName("Cp1251")));
        }
        // cmsSign takes the bytes as hex in a JSON body and answers with the signature as a JSON
        // string.
        String sign = new Gson().fromJson(ok(service("POST", "/signerSession/cmsSign/" + sid,
                Map.of("data", com.melrinia.util.Utils.bytesToHex(text.toByteArray())))), String.class);
        Map<String, String> signParams = params("Content-Type", "doc/payment", "ID", String.valueOf(id), "SIGN", sign,
                "KEY_ID", keyId, "TIMESTAMP", "14.12.2026 12:00:00");
        // A successful SIGN_DOC answers "1", and the document moves to status 1.
        assertEquals("1", data("SIGN_DOC", signParams, null).getAsString());

        JsonObject signed = load(id);
        assertEquals(1, signed.get("status").getAsInt());
        String history = data("GET_DOC_HIST", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), null)
                .getAsJsonObject().get("history").getAsString();
        // The newest history line is tab-separated key=value pairs and starts with the signing key
        // as "0=".
        assertTrue(history.substring(history.lastIndexOf('\n') + 1).startsWith("0=" + keyId + "\t"), history);
        // the signature's record names the key's owner, as the client's keys list him
        String owner = data("GET_KEYS_INFO", params(), null).getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject().get("FIO").getAsString();
        // The same line names the first key owner from GET_KEYS_INFO after "3=".
        assertTrue(history.substring(history.lastIndexOf('\n') + 1).contains("\t3=" + owner + "\t"), history);
        // Signing the same document again while it is signed is refused.
        assertEquals("Документ в состоянии \"Подписан\" подписывать нельзя", request("SIGN_DOC", signParams, null).get("data").getAsString());
        // returned to new, it is signed anew
        data("CHANGE_DOC_STATE", params("ID", String.valueOf(id), "STATUS", "0"), null);
        // Back in state 0, the same parameters sign it once more.
        assertEquals("1", data("SIGN_DOC", signParams, null).getAsString());
        signParams.put("ID", String.valueOf(savePayment("1", "ООО Лютик")));
        signParams.put("KEY_ID", "1");
        // On a fresh payment, key id 1 is not among the client's keys, and the message names the
        // id.
        assertEquals("Ключ 1 не найден", request("SIGN_DOC", signParams, null).get("data").getAsString());
    }

    @Test
    void deleteAListOfDocuments() throws Exception {
        long first = savePayment("1", "А");
        long second = savePayment("2", "Б");
        long kept = savePayment("3", "В");
        // DEL_DOC takes ids joined with ';' and deletes both in one call.
        data("DEL_DOC", params("ID", first + ";" + second), null);
        String list = data("DOC_LIST", params("DT", "doc/payment"), null).toString();
        // DOC_LIST gives IDs as strings, so the checks search the serialized list for the quoted
        // ids.
        assertTrue(list.contains("\"ID\":\"" + kept + "\""), list);
        assertTrue(!list.contains("\"ID\":\"" + first + "\"") && !list.contains("\"ID\":\"" + second + "\""), list);
        // With no ID at all, DEL_DOC answers with an error.
        assertEquals("error", request("DEL_DOC", params(), null).get("type").getAsString());
    }
}
