/*
 * Tests the GET_CURM_CONTRACT actions (LIST, CONTRACT, DOC_LIST) and the GTD keys against the
 * client database that ReportsClientDb mounts for the class. Most calls send their parameters in
 * the request's data object with param null; GET_CURM_GTD_REPORT takes UNC through param. UNC ties
 * contract c2 to its documents and its customs declarations, so the fixture's contents fix every
 * expected list.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.ReportsClientDb.UNC;
import static com.melrinia.sinker.ReportsClientDb.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Currency control contracts, their related documents and the customs declarations (GTD). */
class CurrencyControlIT {

    @BeforeAll
    static void mount() throws Exception {
        ReportsClientDb.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ReportsClientDb.unmount();
    }

    @Test
    @SuppressWarnings("unchecked")
    void contractsAndRelatedDocuments() throws Exception {
        // states is a list of state codes; with [1] only contract c1 is returned.
        List<Map<String, Object>> list = (List<Map<String, Object>>) request("GET_CURM_CONTRACT", null,
                Map.of("action", "LIST", "states", List.of(1))).get("data");
        assertEquals(List.of("c1"), list.stream().map(c -> c.get("contractId")).collect(Collectors.toList()));

        Map<String, Object> contract = (Map<String, Object>) request("GET_CURM_CONTRACT", null,
                Map.of("action", "CONTRACT", "contractId", "c2")).get("data");
        // Contract c2 is the one that carries UNC, the value DOC_LIST and the GTD lookups use
        // below.
        assertEquals(UNC, contract.get("unc"));

        List<Map<String, Object>> docs = (List<Map<String, Object>>) request("GET_CURM_CONTRACT", null,
                Map.of("action", "DOC_LIST", "unc", UNC)).get("data");
        // the deleted payment and the payment of another contract are left out
        assertEquals(List.of("currency_payment", "inquiry", "bargain_passport_contract"),
                docs.stream().map(d -> d.get("docType")).collect(Collectors.toList()));
        // The first related document is the fixture's currency payment, identified by its docId.
        assertEquals(ReportsClientDb.CURRENCY_PAYMENT, docs.get(0).get("docId"));

        // A missing required parameter comes back as data holding the message that names it.
        assertEquals("Не задан обязательный параметр states", request("GET_CURM_CONTRACT", null,
                Map.of("action", "LIST")).get("data"));
        // An action outside the known ones is refused, and the message quotes it.
        assertEquals("Некорректное значение параметра action: DELETE", request("GET_CURM_CONTRACT", null,
                Map.of("action", "DELETE")).get("data"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void gtdExistenceMapAndReport() throws Exception {
        // The existence check needs no other parameter and is true because the fixture holds
        // declarations.
        assertEquals(Boolean.TRUE, request("GET_CURM_GTD", null, Map.of("action", "is_exist_curmgtd")).get("data"));
        // A declaration number that is not in the database is left out of the map, not mapped to
        // null.
        Map<String, Object> map = (Map<String, Object>) request("GET_CURM_GTD_NON_BLOCKED", null,
                Map.of("action", "get_gtd_to_unc_map", "gtds", List.of("10702020/150124/0001234", "10702020/000000/0000000"))).get("data");
        assertEquals(Map.of("10702020/150124/0001234", UNC), map);
        assertEquals("Не задан обязательный параметр gtds", request("GET_CURM_GTD", null,
                Map.of("action", "get_gtd_to_unc_map")).get("data"));

        Map<String, Object> report = (Map<String, Object>) request("GET_CURM_GTD_REPORT", Map.of("UNC", UNC), null).get("data");
        List<Map<String, String>> rows = (List<Map<String, String>>) report.get("content");
        // Filtered by UNC, the report gives that contract's two declarations in this order.
        assertEquals(List.of("10702020/150124/0001234", "10702020/160124/0005678"),
                rows.stream().map(r -> r.get("GTD")).collect(Collectors.toList()));
        // With no UNC the report covers all three declarations in the database.
        assertEquals(3, ((List<?>) ((Map<String, Object>) request("GET_CURM_GTD_REPORT", Map.of(), null).get("data")).get("content")).size());
    }
}
