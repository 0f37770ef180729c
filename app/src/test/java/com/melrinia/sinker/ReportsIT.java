/*
 * Runs the /reports endpoints against the client database that ReportsClientDb mounts once before
 * all tests and unmounts after them. Each call goes through service, and json parses its body. The
 * one test covers accept limits, account turnover and notifications, each as a successful query
 * followed by a refused one whose status and error text are checked.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.ReportsClientDb.json;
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

/** The /reports that read the client database directly (limits, turnover, notifications). */
class ReportsIT {

    @BeforeAll
    static void mount() throws Exception {
        // Mounted once for the whole class because every request below reads that database.
        ReportsClientDb.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ReportsClientDb.unmount();
    }

    @Test
    @SuppressWarnings("unchecked")
    void limitsTurnoverAndNotifications() throws Exception {
        // The limits sit under topics of the JSON object, and the path segment after acceptLimits
        // names the document type.
        List<Map<String, Object>> limits = (List<Map<String, Object>>) json(service("GET", "/reports/acceptLimits/payment", null),
                Map.class).get("topics");
        assertEquals(1, limits.size(), "only LIMIT criteria of payments");
        // An unknown type in the same position must give a status of 400 or more and the TYPE
        // error text; the body is the failure message, so a mismatch shows what the server said.
        HttpResponse<String> badType = service("GET", "/reports/acceptLimits/letter", null);
        assertTrue(badType.statusCode() >= 400 && badType.body().contains("Некорректное значение параметра TYPE"), badType.body());

        // Three days are asked for, yet only the first and the last come back as rows, so a day
        // without movements has none.
        Map<String, Object> turnover = json(service("GET", "/reports/overturnBalance?accountId=" + ReportsClientDb.ACCOUNT_ID + "&beginDate=09.01.2024&endDate=11.01.2024",
                null), Map.class);
        List<Map<String, String>> days = (List<Map<String, String>>) turnover.get("topics");
        assertEquals(List.of("09.01.2024", "11.01.2024"), days.stream().map(d -> d.get("DATE")).collect(Collectors.toList()));
        assertEquals("1110.00", days.get(1).get("OUT_SALDO"));
        // Only the header is read here, for a later range that has no rows.
        Map<String, String> quiet = (Map<String, String>) json(service("GET", "/reports/overturnBalance?accountId=" + ReportsClientDb.ACCOUNT_ID
                + "&beginDate=13.01.2024&endDate=14.01.2024", null), Map.class).get("header");
        assertEquals(List.of("1080.00", "1080.00"), List.of(quiet.get("IB"), quiet.get("OB")), "a period without turnover keeps the balance");
        HttpResponse<String> noAccount = service("GET", "/reports/overturnBalance", null);
        assertTrue(noAccount.statusCode() >= 400 && noAccount.body().contains("Идентификатор счета"), noAccount.body());

        // Notifications over a period narrowed to the SMS channel; only each message's text is
        // compared.
        List<Map<String, Object>> sms = (List<Map<String, Object>>) json(service("GET",
                "/reports/notifications?beginDate=01.01.2024&endDate=15.01.2024&channelType=SMS", null), Map.class).get("topics");
        assertEquals(List.of("Списание 100.00"), sms.stream().map(m -> m.get("text")).collect(Collectors.toList()));
        HttpResponse<String> noChannel = service("GET", "/reports/notifications?beginDate=01.01.2024", null);
        assertTrue(noChannel.statusCode() >= 400 && noChannel.body().contains("Не задан тип канала"), noChannel.body());
    }
}
