/*
 * Tests for the contract Handler keys and the /reports/contract service, run against the client
 * database that ReportsClientDb mounts once before the class and unmounts after it. Handler keys
 * go through request, which returns the parsed response: "data" holds the result, or the message
 * when "type" is "error". The REST call goes through service and json. The expectations rest on
 * that database's fixed contents: contracts Д-7 and Д-8, with CONTRACT being the id of Д-7.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.ReportsClientDb.CONTRACT;
import static com.melrinia.sinker.ReportsClientDb.json;
import static com.melrinia.sinker.ReportsClientDb.request;
import static com.melrinia.sinker.ReportsClientDb.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The contract Handler keys and /reports/contract: the client's contracts and the payments made under one. */
class ContractsIT {

    @BeforeAll
    static void mount() throws Exception {
        ReportsClientDb.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ReportsClientDb.unmount();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    @Test
    @SuppressWarnings("unchecked")
    void listOneAndReport() throws Exception {
        List<Map<String, Object>> all = (List<Map<String, Object>>) data(request("GET_CONTRACTS", Map.of(), null)).get("content");
        // Without STATES every contract is listed, in the order checked here.
        assertEquals(List.of("Д-7", "Д-8"), all.stream().map(c -> c.get("NUMBER")).collect(Collectors.toList()));
        // STATES "1" keeps only one of the two contracts.
        List<?> active = (List<?>) data(request("GET_CONTRACTS", Map.of("STATES", "1"), null)).get("content");
        assertEquals(1, active.size());

        Map<String, Object> one = data(request("GET_CONTRACT", Map.of("ID", "" + CONTRACT), null));
        assertEquals("Д-7", one.get("NUMBER"));
        assertEquals("10.01.2024", one.get("DATE"));

        Map<String, Object> report = data(request("GET_CONTRACT_REPORT", Map.of("ID", "" + CONTRACT), null));
        List<Map<String, Object>> payments = (List<Map<String, Object>>) report.get("content");
        // The report's content lists the contract's payments by document number.
        assertEquals(List.of("1", "2"), payments.stream().map(p -> p.get("NUM_DOC")).collect(Collectors.toList()));
        assertEquals("300.00", ((Map<String, Object>) report.get("header")).get("SUM"), "only executed payments are summed");

        // The REST form takes the id as contractId in a JSON body and answers with a plain object,
        // not a Handler envelope.
        Map<String, Object> rest = json(service("POST", "/reports/contract", Map.of("contractId", CONTRACT)), Map.class);
        assertEquals(2, ((List<?>) rest.get("payments")).size());
    }

    @Test
    void unknownOrInvalidContract() throws Exception {
        // An unknown id is an error-type response naming the id, not an HTTP failure.
        Map<String, Object> missing = request("GET_CONTRACT", Map.of("ID", "77"), null);
        assertEquals("error", missing.get("type"));
        assertEquals("Договор 77 не найден", missing.get("data"));
        // A non-numeric STATES value is refused, and the message quotes the value.
        assertEquals("Некорректное значение параметра STATES: x", request("GET_CONTRACTS", Map.of("STATES", "x"), null).get("data"));
        HttpResponse<String> noId = service("POST", "/reports/contract", Map.of());
        // Here a missing id is an HTTP error status whose body carries the message.
        assertTrue(noId.statusCode() >= 400 && noId.body().contains("Не задан идентификатор договора"), noId.body());
    }
}
