package com.melrinia.sinker;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static com.melrinia.sinker.DocsTestClient.savePayment;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;

/** Job H10: the accept checks before save and before sign. */
class AcceptRulesIT {

    @Test
    void checksBeforeSaveAndSign() throws Exception {
        DocsTestClient client = new DocsTestClient("h10docs").mount();
        long passes = sentWithCriterion(client, savePayment("100", "ООО Лютик"), 501, "RECIPIENT", "ACCEPTED", "1", "1");
        long breaks = sentWithCriterion(client, savePayment("90000", "ООО Черный"), 502, "LIMIT", "WAITING", "0", "2");
        long fresh = savePayment("1", "ООО Лютик");

        for (String uid : new String[]{"CHECK_ACCEPT_BEFORE_SAVE", "CHECK_ACCEPT_BEFORE_SIGN"}) {
            assertEquals("true", check(uid, passes).get("accepted").getAsString(), uid);
            JsonObject broken = check(uid, breaks);
            assertEquals("false", broken.get("accepted").getAsString(), uid);
            JsonObject criterion = broken.getAsJsonArray("criterions").get(0).getAsJsonObject();
            assertEquals("LIMIT", criterion.get("TYPE").getAsString());
            assertEquals("WAITING", criterion.get("STATE").getAsString());
            assertEquals("true", check(uid, fresh).get("accepted").getAsString(), uid);
        }
        assertEquals("true", data("CHECK_ACCEPT_BEFORE_SAVE", params(), null).getAsJsonObject().get("accepted").getAsString());
        assertEquals("Не задан обязательный параметр DOC_ID", request("CHECK_ACCEPT_BEFORE_SIGN", params(), null).get("data").getAsString());
        assertEquals(1, data("GET_ACCEPT_LIMITS", params(), null).getAsJsonArray().size());
    }

    private static JsonObject check(String uid, long id) throws Exception {
        return data(uid, params("DOC_ID", String.valueOf(id)), null).getAsJsonObject();
    }

    /** What the sync leaves: the bank's id of the document and its accept criterion. */
    private static long sentWithCriterion(DocsTestClient client, long id, long externalId, String type, String state, String accepted,
            String acceptors) throws Exception {
        return client.withDao(dao -> {
            PersistentDocument doc = dao.loadDocumentById(id);
            doc.externalId = String.valueOf(externalId);
            dao.updateOrm(doc);
            AcceptCriteriaInfo criterion = new AcceptCriteriaInfo();
            criterion.docId = externalId;
            criterion.externalId = externalId * 10;
            criterion.content = new Object[]{type, null, null, "1000.00", null, null, null, null, null, null, null, null,
                    "1", "doc/payment", null, null, state, accepted, acceptors};
            dao.insertOrm(criterion);
            return id;
        });
    }
}
