/*
 * Tests the budget reports on a client database that ReportsClientDb mounts before all tests and
 * unmounts after them. Queries take two routes. Handler keys go through request and answer a map
 * whose type is "list" and whose data holds content rows. REST calls under /budget and /reports go
 * through service and are decoded by json. The fixture budget BUDGET has a costs section and an
 * income section, and the assertions rest on its amounts, such as 250.00 of fact on cost item 110
 * in January and 700.00 on income item 200 over the whole budget. One test registers a second
 * client and mounts the fixture again afterwards.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.ReportsClientDb.BUDGET;
import static com.melrinia.sinker.ReportsClientDb.SECTION_COSTS;
import static com.melrinia.sinker.ReportsClientDb.SECTION_INCOME;
import static com.melrinia.sinker.ReportsClientDb.json;
import static com.melrinia.sinker.ReportsClientDb.request;
import static com.melrinia.sinker.ReportsClientDb.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The budget Handler keys and the /budget and budget /reports services: a budget with two sections and three items. */
class BudgetIT {

    /**
     * Both sections as the semicolon-separated list that the Handler keys take in SECTION_IDS; the
     * REST services take a JSON list instead.
     */
    private static final String SECTIONS = SECTION_COSTS + ";" + SECTION_INCOME;

    @BeforeAll
    static void mount() throws Exception {
        ReportsClientDb.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ReportsClientDb.unmount();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> rows(Map<String, Object> response) {
        // Checks the type first, with the data as the message, so an error response fails here
        // with its text rather than with a ClassCastException below.
        assertEquals("list", response.get("type"), String.valueOf(response.get("data")));
        // Rows are maps of strings, with every amount already formatted to two decimals.
        return (List<Map<String, String>>) ((Map<String, Object>) response.get("data")).get("content");
    }

    private static Map<String, String> byCode(List<Map<String, String>> rows, String code) {
        // Throws NoSuchElementException when no row has the code; if codes repeat, the first match
        // wins.
        return rows.stream().filter(r -> code.equals(r.get("CODE"))).findFirst().orElseThrow();
    }

    @Test
    @SuppressWarnings("unchecked")
    void cashFlowBudgetAndCalendarReports() throws Exception {
        // January 2024 only, leaving out operations outside the budget.
        List<Map<String, String>> january = rows(request("GET_CASH_FLOW_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0", "BDATE", "01.01.2024", "EDATE", "31.01.2024"), null));
        // income section (type 1) first, then the cost tree by its left key
        assertEquals(List.of("200", "100", "110"), january.stream().map(r -> r.get("CODE")).collect(Collectors.toList()));
        // Item 110 is a child of 100 in the cost tree.
        assertEquals("250.00", byCode(january, "110").get("SUM_FACT"));
        assertEquals("250.00", byCode(january, "100").get("SUM_FACT"), "a parent adds its children");
        // A cost item's deviation is plan minus fact: 250.00 of fact leaves 750.00 of a 1000.00
        // plan.
        assertEquals("750.00", byCode(january, "100").get("SUM_DEVIATION"));
        // Item 200 has no income in January; its 700.00 falls outside this period.
        assertEquals("0.00", byCode(january, "200").get("SUM_FACT"));

        List<Map<String, String>> budget = rows(request("GET_BUDGET_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0", "BDATE", "01.01.2024", "EDATE", "31.01.2024"), null));
        assertEquals("700.00", byCode(budget, "200").get("SUM_FACT"), "the budget report takes the whole budget period");
        // Income runs fact minus plan: 700.00 - 5000.00 (the income limit the calendar shows) =
        // -4300.00.
        assertEquals("-4300.00", byCode(budget, "200").get("SUM_DEVIATION"), "income deviation has the other sign");

        List<Map<String, String>> calendar = rows(request("GET_BUDGET_CALENDAR_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0", "BDATE", "01.01.2024", "EDATE", "31.01.2024"), null));
        // The January limit is only a share of the 600.00 that item 110 has over the whole budget,
        // so it is bounded rather than fixed.
        BigDecimal januaryLimit = new BigDecimal(byCode(calendar, "110").get("SUM_LIMIT"));
        assertTrue(januaryLimit.signum() > 0 && januaryLimit.compareTo(new BigDecimal("300")) < 0, januaryLimit.toString());
        // Without BDATE and EDATE, the calendar covers the whole budget period.
        List<Map<String, String>> wholeCalendar = rows(request("GET_BUDGET_CALENDAR_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0"), null));
        assertEquals("600.00", byCode(wholeCalendar, "110").get("SUM_LIMIT"));

        // the budget's accounts on the opening day of the second one (500.00); the first has 1150.00
        Map<String, String> opening = (Map<String, String>) ((Map<String, Object>) request("GET_CASH_FLOW_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0", "BDATE", "10.01.2024", "EDATE", "10.01.2024"), null).get("data")).get("header");
        // Both balances are the 1650.00 total, so the day changes nothing on net.
        assertEquals(List.of("1650.00", "1650.00"), List.of(opening.get("IN_SALDO"), opening.get("OUT_SALDO")));

        // An unknown budget id gives a response of type error, not an empty list.
        Map<String, Object> missing = request("GET_BUDGET_REPORT", Map.of("BUDGET_ID", "999", "SECTION_IDS", SECTIONS,
                "INCLUDE_NON_BUDGET", "0"), null);
        assertEquals("error", missing.get("type"));
    }

    /** A client's budget balances after another client's budget report in the same session: each counts its own banks' accounts. */
    @Test
    @SuppressWarnings("unchecked")
    void balancesAfterAnotherClientsReport() throws Exception {
        // the other client's account at a branch the first client has none at, opened today at registration, gets 300.00 today
        String[] other = RemoteIT.login("ООО Другой бюджет", "57", "Бюджетов", "Борис",
                "\"inn\":\"7701000057\",\"accounts\":[{\"bic\":\"044525157\",\"number\":\"40702810000000000057\"}]");
        // The date is today, in the dd.MM.yyyy form the fixture takes, so the 300.00 credit falls
        // inside the other budget, which runs to 2099.
        BankServerFixture.command("add-operation", "40702810000000000057", new SimpleDateFormat("dd.MM.yyyy").format(new Date()), "credit", "300",
                "40702810900000000077", "ООО Лютик", "Оплата");
        // The other client's budget, section and account are added under its id other[1].
        BankServerFixture.addRecords("budget", other[1], "[{externalId:571,BUDGET_NAME:'Бюджет',BEGIN_DATE:'01.01.2024',END_DATE:'31.12.2099'}]");
        BankServerFixture.addRecords("budget_codes_sections", other[1], "[{externalId:572,NAME:'Расходы',IS_DEFAULT:1,TYPE:0}]");
        BankServerFixture.addRecords("budget_accounts", other[1], "[{externalId:573,budgetId:571,BIC:'044525157',ACCOUNT:'40702810000000000057'}]");
        // Declared outside try so the assertion can run after the cleanup in finally.
        Map<String, String> others;
        try {
            // The records and the operation reach the client only after sync.
            BankServerFixture.sync();
            others = (Map<String, String>) ((Map<String, Object>) request("GET_CASH_FLOW_REPORT", Map.of("BUDGET_ID", "571",
                    "SECTION_IDS", "572", "INCLUDE_NON_BUDGET", "0"), null).get("data")).get("header");
        } finally {
            // Whatever the report did, this closes the other client's session and mounts the
            // fixture client again, so later requests in this test and in other tests reach the
            // fixture.
            TestServer.service("/signerSession/close/" + other[0], "");
            ReportsClientDb.mount();
        }
        // Only today's 300.00: the other budget counts its own account alone.
        assertEquals("300.00", others.get("OUT_SALDO"));
        Map<String, String> opening = (Map<String, String>) ((Map<String, Object>) request("GET_CASH_FLOW_REPORT", Map.of("BUDGET_ID", "" + BUDGET,
                "SECTION_IDS", SECTIONS, "INCLUDE_NON_BUDGET", "0", "BDATE", "10.01.2024", "EDATE", "10.01.2024"), null).get("data")).get("header");
        // The fixture's balances match those checked before the other client's report, so they
        // include none of its accounts.
        assertEquals(List.of("1650.00", "1650.00"), List.of(opening.get("IN_SALDO"), opening.get("OUT_SALDO")));
    }

    @Test
    void budgetListsSectionsAndExpenses() throws Exception {
        // With no filter, every budget is listed; the fixture has one.
        List<Map<String, String>> budgets = rows(request("GET_BUDGET_LIST", Map.of(), null));
        assertEquals("Бюджет 2024", budgets.get(0).get("NAME"));
        assertEquals("31.03.2024", budgets.get(0).get("END_DATE"));
        // A period after the budget ends on 31.03.2024, or an account in no budget, lists nothing.
        assertEquals(List.of(), rows(request("GET_BUDGET_LIST", Map.of("BDATE", "01.04.2024", "EDATE", "30.04.2024"), null)));
        assertEquals(List.of(), rows(request("GET_BUDGET_LIST", Map.of("ACCOUNT", "40702810000000000999"), null)));

        List<Map<String, String>> sections = rows(request("GET_BUDGET_CODES_SECTIONS", Map.of("BUDGET_ID", "" + BUDGET), null));
        // The costs section comes first, and it is the default.
        assertEquals(List.of("Расходы", "Поступления"), sections.stream().map(s -> s.get("NAME")).collect(Collectors.toList()));
        assertEquals("1", sections.get(0).get("IS_DEFAULT"));

        // Operations for a parent code include its children's, so asking for 100 returns the one
        // on 110.
        List<Map<String, String>> operations = rows(request("GET_BUDGET_ITEM_OPERATIONS", Map.of("BUDGET_ID", "" + BUDGET,
                "CODE", "100"), null));
        assertEquals(1, operations.size(), "the deleted list is left out");
        assertEquals("110", operations.get(0).get("ITEM_CODE"));
        assertEquals("250.00", operations.get(0).get("ITEM_AMOUNT"));

        List<Map<String, String>> deleted = rows(request("GET_BUDGET_EXPENSE_ITEMS", Map.of("BUDGET_ID", "" + BUDGET,
                "CODE", "110", "SECTION_ID", "" + SECTION_COSTS, "STATUS", "9001"), null));
        // Filtered by STATUS, item 110's expense lists hold one document, number 3.
        assertEquals(List.of("3"), deleted.stream().map(r -> r.get("NUM_DOC")).collect(Collectors.toList()));

        Map<String, Object> noCode = request("GET_BUDGET_ITEM_OPERATIONS", Map.of("BUDGET_ID", "" + BUDGET), null);
        // A missing CODE comes back as a message in data rather than as a list.
        assertEquals("Не задан обязательный параметр CODE", noCode.get("data"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void budgetAndReportServices() throws Exception {
        // The REST services answer plain JSON without the type/data wrapper, decoded here into a
        // list or a map.
        List<Map<String, Object>> list = json(service("POST", "/budget/list", Map.of()), List.class);
        assertEquals(1, list.size());
        // codes_sections takes the budget id from the path and needs no body.
        assertEquals(2, json(service("POST", "/budget/" + BUDGET + "/codes_sections", null), List.class).size());
        Map<String, Object> report = json(service("POST", "/budget/report", Map.of("budgetId", BUDGET,
                "sectionIds", List.of(SECTION_COSTS, SECTION_INCOME))), Map.class);
        // One detail per item: 100, 110 and 200.
        assertEquals(3, ((List<?>) report.get("details")).size());
        Map<String, Object> expenses = json(service("POST", "/budget/expense_items/load", Map.of("budgetId", BUDGET,
                "code", "110", "sectionId", SECTION_COSTS)), Map.class);
        assertEquals(1, ((List<?>) expenses.get("items")).size());

        Map<String, Object> cashFlow = json(service("POST", "/reports/cash_flow", Map.of("budgetId", BUDGET,
                "sectionIds", List.of(SECTION_COSTS), "beginDate", "01.01.2024", "endDate", "31.01.2024")), Map.class);
        assertEquals("01.01.2024", ((Map<String, String>) cashFlow.get("header")).get("BDATE"));
        // Only the costs section is asked for, so only 100 and 110.
        assertEquals(2, ((List<?>) cashFlow.get("details")).size());
        Map<String, Object> calendar = json(service("POST", "/reports/budget_calendar", Map.of("budgetId", BUDGET,
                "sectionIds", List.of(SECTION_INCOME))), Map.class);
        // Without dates, the calendar spans the whole budget, so income item 200 shows its full
        // 5000.00 limit.
        assertEquals("5000.00", ((List<Map<String, String>>) calendar.get("details")).get(0).get("SUM_LIMIT"));
        Map<String, Object> item = json(service("POST", "/reports/budget_item", Map.of("budgetId", BUDGET,
                "budgetCode", "200")), Map.class);
        // Without a period, the item report sees the 700.00 of income across the budget.
        assertEquals("700.00", ((List<Map<String, String>>) item.get("operations")).get(0).get("ITEM_AMOUNT"));

        HttpResponse<String> noSections = service("POST", "/budget/report", Map.of("budgetId", BUDGET));
        // Without sectionIds, the report fails with a status of 400 or more and a message that no
        // sections are given.
        assertTrue(noSections.statusCode() >= 400 && noSections.body().contains("Не заданы аналитические разрезы"), noSections.body());
    }
}
