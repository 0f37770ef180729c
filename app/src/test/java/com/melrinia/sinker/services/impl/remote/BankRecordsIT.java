/*
 * Fills the test bank with many kinds of records for one registered client and brings them into
 * the client database once for the whole class. The tests then check the request handlers that
 * read each kind: budgets with their reports and CSV exports, contracts and currency-control
 * contracts with their GTDs and exports, accept criteria of a signed payment, notification
 * reports, partial payments from statement operations, state charges, deposit products and web
 * texts. Error messages for missing, unknown or malformed ids are checked too. The static login,
 * docId and docExternalId set up before all tests are shared, and the tests only read data.
 */
package com.melrinia.sinker.services.impl.remote;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.DocsTestClient;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportTestClient;
import com.melrinia.sinker.export.MachineExportIT;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bank's other records about a client, put in with the stand-in's add-records and brought by
 * SYNCHRONIZER: budgets, contracts, currency control, accept criteria, notifications, partial payments,
 * state charges, deposit products and web texts, each read by its jobs, and an unknown id.
 */
class BankRecordsIT {

    /**
     * The client's account: budget 11 and the statement operations are tied to it, while budget 12
     * uses another account.
     */
    private static final String ACCOUNT = "40702810000000000008";
    private static String[] login;
    /**
     * The bank's id for the signed payment, known only after the second sync; the accept criteria
     * refer to the payment by it.
     */
    private static String docExternalId;
    private static long docId;

    @BeforeAll
    static void registerFillTheBankAndSync() throws Exception {
        TestServer.installFirmware();
        // login[1] identifies the client at the bank for add-records, and login[0] is the signer
        // session closed after all tests.
        login = RemoteIT.login("ООО Сметы", "8", "Беляев", "Борис");
        // Two operations carrying partial-payment fields are added before the first sync, so they
        // arrive with the statement.
        add("operation", "[" + partial("11.01.2026", "13", "40.00", "1", "60.00") + "," + partial("12.01.2026", "15", "30.00", "2", "30.00") + "]");
        sync(); // the key comes with the client info, the operations with the statement
        // Saves and signs a payment of 50.00 on the account and keeps its local id.
        docId = SyncDocumentsIT.saveAndSign(login, ACCOUNT, "50.00", null);
        // not yet at the bank: no criteria
        assertEquals("true", data("CHECK_ACCEPT_BEFORE_SIGN", params("DOC_ID", String.valueOf(docId)), null).getAsJsonObject().get("accepted").getAsString());
        sync(); // the payment gets the bank's id
        // The bank id is read straight from the client database once the second sync has assigned
        // it.
        docExternalId = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase()).loadDocumentById(docId).getExternalID();

        // The remaining records are queued and then brought by a single sync, whose answer reports
        // the count received for each kind; the three budget items are checked.
        add("budget", "[{externalId:11,BUDGET_NAME:'Бюджет 2026',BEGIN_DATE:'01.01.2026',END_DATE:'31.12.2026',REF_ID:21},"
                + "{externalId:12,BUDGET_NAME:'Бюджет 2025',BEGIN_DATE:'01.01.2025',END_DATE:'31.12.2025',REF_ID:21}]");
        add("budget_codes_ref", "[{externalId:21,NAME:'Статьи ДДС'},{externalId:22,NAME:'Статьи ДДС (архив)'}]");
        add("budget_codes_sections", "[{externalId:31,NAME:'Расходы',IS_DEFAULT:1,TYPE:0},{externalId:32,NAME:'Поступления',IS_DEFAULT:0,TYPE:1}]");
        add("budget_accounts", "[{externalId:41,budgetId:11,BIC:'044525225',ACCOUNT:'" + ACCOUNT + "'},"
                + "{externalId:42,budgetId:12,BIC:'044525225',ACCOUNT:'40702810000000000999'}]");
        // The items use nested-set keys. Item 100 spans 1..4 and contains 110 at 2..3, while 200
        // spans 5..6 on its own; 100 and 110 are in section 31 and 200 is in section 32.
        add("budget_item", "[" + item(51, "100", "Расходы всего", "1000.00", 1, 1, 4, 31) + "," + item(52, "110", "Аренда", "600.00", 2, 2, 3, 31)
                + "," + item(53, "200", "Выручка", "5000.00", 1, 5, 6, 32) + "]");
        add("contract", "[{id:61,number:'Д-1',date:'10.01.2026',inn:'7701000001',kpp:'770101001',status:1},"
                + "{id:62,number:'Д-2',date:'11.01.2026',inn:'7701000002',kpp:'770101001',status:2}]");
        add("curm_contract", "[{externalId:'9100501',version:1,data:{id:9100501,contractId:'9100501',type:'CONTRACT',unc:'26010001/1481/0000/2/1',"
                + "status:1,contractDate:'10.01.2026',contractAmount:150000.00,actualityDate:'15.01.2026'}},{externalId:'9100502',version:1,"
                + "data:{id:9100502,contractId:'9100502',type:'LOAN_AGREEMENT',unc:'26010002/1481/0000/4/1',status:3,contractDate:'11.01.2026',"
                + "contractAmount:777000.00,actualityDate:'15.01.2026'}}]");
        add("curm_gtd", "[{gtd:'10702020/150126/0001234',unc:'26010001/1481/0000/2/1'},{gtd:'10702020/160126/0005678',unc:'26010001/1481/0000/2/1'},"
                + "{gtd:'10702020/170126/0009999',unc:'26010002/1481/0000/4/1'}]");
        // The limit rule is waiting with 0 of 2 acceptors, and the recipient rule is already
        // accepted; both point at the payment by its bank id.
        add("accept_criteria", "[{externalId:71,docId:" + docExternalId + ",TYPE:'LIMIT',EXCESS_AMOUNT:'20.00',LIMIT_TYPE:1,LIMIT_DOC_TYPE:'doc/payment',"
                + "RULE_NAME:'Лимит на платежи',STATE:'WAITING',ACCEPTED_COUNT:0,ACCEPTORS_COUNT:2},"
                + "{externalId:72,docId:" + docExternalId + ",TYPE:'RECIPIENT',RCPT_NAME:'ООО Контрагент',STATE:'ACCEPTED',ACCEPTED_COUNT:1,ACCEPTORS_COUNT:1}]");
        // Two messages go to channel 0 and one to channel 1; the notification tests filter on
        // these channels and on the message dates.
        add("sent_message", "[{channelType:0,date:'10.01.2026 12:00:00',address:'+79990000008',text:'Списание 100.00'},"
                + "{channelType:1,date:'11.01.2026 09:30:00',address:'buh@example.ru',text:'Выписка готова'},"
                + "{channelType:0,date:'20.01.2026 18:15:00',address:'+79990000008',text:'Зачисление 250.00'}]");
        add("state_charge", "[{NAME:'Госпошлина за регистрацию ЮЛ',KBK:'18210807010011000110',AMOUNT:'4000.00'},"
                + "{NAME:'Госпошлина за выписку ЕГРЮЛ',KBK:'18210807010011000110',AMOUNT:'400.00'}]");
        add("investment", "[{NAME:'Депозит Стандарт',RATE:'12.5',TERM:91},{NAME:'Депозит Гибкий',RATE:'10.0',TERM:181}]");
        add("web_text", "[{NAME:'welcome',TEXT:'Добро пожаловать'},{NAME:'footer',TEXT:'Банк (стенд)'}]");
        String answer = sync();
        assertTrue(answer.contains("Получены записи budget_item: 3"), answer);
    }

    @AfterAll
    static void logout() throws Exception {
        // Unmounts the client database and closes the signer session opened at login.
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
        TestServer.service("/signerSession/close/" + login[0], "");
    }

    @Test
    void budgetsTheirReportsAndExports() throws Exception {
        List<JsonObject> budgets = rows(data("GET_BUDGET_LIST", params(), null));
        assertEquals(List.of("Бюджет 2026", "Бюджет 2025"), values(budgets, "NAME"));
        // Filtering by ACCOUNT leaves only budget 11, the one whose budget_accounts row uses that
        // account.
        assertEquals(List.of("Бюджет 2026"), values(rows(data("GET_BUDGET_LIST", params("ACCOUNT", ACCOUNT), null)), "NAME"));
        assertEquals(List.of("Расходы", "Поступления"), values(rows(data("GET_BUDGET_CODES_SECTIONS", params("BUDGET_ID", "11"), null)), "NAME"));

        // SECTION_IDS is a semicolon-separated list; the same parameters serve every budget report
        // and export below.
        Map<String, String> report = params("BUDGET_ID", "11", "SECTION_IDS", "31;32", "INCLUDE_NON_BUDGET", "0",
                "BDATE", "01.01.2026", "EDATE", "31.01.2026");
        // The cash flow report lists item 200 (section 32) before 100 and 110 (section 31).
        assertEquals(List.of("200", "100", "110"), values(rows(data("GET_CASH_FLOW_REPORT", report, null)), "CODE"));
        List<JsonObject> budget = rows(data("GET_BUDGET_REPORT", report, null));
        // The third row of the budget report carries the 600.00 limit that was given to item 110.
        assertEquals("600.00", budget.get(2).get("SUM_LIMIT").getAsString());
        assertEquals("Статьи ДДС", data("GET_BUDGET_REPORT", report, null).getAsJsonObject().getAsJsonObject("header").get("BUDGET_CODES_REF_NAME").getAsString());
        List<JsonObject> calendar = rows(data("GET_BUDGET_CALENDAR_REPORT", report, null));
        // The calendar's first row has a limit below the 5000.00 of item 200; the exact figure is
        // not checked.
        assertTrue(Double.parseDouble(calendar.get(0).get("SUM_LIMIT").getAsString()) < 5000, calendar.toString());
        // request returns the whole answer rather than its data, so an unknown budget's error text
        // is read from the data field.
        assertEquals("Ошибка при формировании отчета о движении денежных средств", request("GET_BUDGET_REPORT", params("BUDGET_ID", "999", "SECTION_IDS", "31", "INCLUDE_NON_BUDGET", "0"), null).get("data").getAsString());

        assertEquals(2, JsonParser.parseString(DocsTestClient.ok(DocsTestClient.service("POST", "/budget/list", Map.of()))).getAsJsonArray().size());
        // Over REST, section 31 alone yields two details, matching its two items 100 and 110.
        JsonObject rest = JsonParser.parseString(DocsTestClient.ok(DocsTestClient.service("POST", "/reports/cash_flow",
                Map.of("budgetId", 11, "sectionIds", List.of(31), "beginDate", "01.01.2026", "endDate", "31.01.2026")))).getAsJsonObject();
        assertEquals(2, rest.getAsJsonArray("details").size());

        // A mutable copy of the report parameters is passed to both CSV exports.
        Map<String, String> export = new HashMap<>(report);
        assertTrue(MachineExportIT.csv("MACHINE_EXPORT_BUDGET_REPORT", export).contains("Аренда"));
        assertTrue(MachineExportIT.csv("MACHINE_EXPORT_BUDGET_CASH_FLOW_AND_CALENDAR_REPORTS", export).contains("Выручка"));
    }

    @Test
    void contractsAndCurrencyControl() throws Exception {
        assertEquals(List.of("Д-1", "Д-2"), values(rows(data("GET_CONTRACTS", params(), null)), "NUMBER"));
        assertEquals("11.01.2026", data("GET_CONTRACT", params("ID", "62"), null).getAsJsonObject().get("DATE").getAsString());
        assertEquals("Д-1", data("GET_CONTRACT_REPORT", params("ID", "61"), null).getAsJsonObject().getAsJsonObject("header").get("NUMBER").getAsString());
        assertEquals("Договор 77 не найден", request("GET_CONTRACT", params("ID", "77"), null).get("data").getAsString());

        // Listing state 1 returns only the first currency contract, since the second has status 3.
        JsonArray active = data("GET_CURM_CONTRACT", null, Map.of("action", "LIST", "states", List.of(1))).getAsJsonArray();
        assertEquals(1, active.size());
        assertEquals("26010002/1481/0000/4/1", data("GET_CURM_CONTRACT", null, Map.of("action", "CONTRACT", "contractId", "9100502"))
                .getAsJsonObject().get("unc").getAsString());
        // requestData is a JSON string inside the params. The exported HTML, fetched by its
        // filePath, must show the unc, the contract date and the amount.
        JsonObject html = data("EXPORT_CURM_CONTRACT", params("exportType", "HTML", "requestData", "{\"contractId\":9100501,\"isContract\":true}"), null)
                .getAsJsonObject();
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("26010001/1481/0000/2/1") && page.contains("10.01.2026") && page.contains("150000"), page);
        JsonObject pdf = data("EXPORT_CURM_CONTRACT", params("exportType", "PDF", "requestData", "{\"contractId\":9100502,\"isContract\":false}"), null)
                .getAsJsonObject();
        // The PDF's file name is the contract's unc with slashes turned into underscores.
        assertEquals("26010002_1481_0000_4_1.pdf", pdf.get("fileName").getAsString());
        assertEquals("Не задан обязательный параметр contractId", request("EXPORT_CURM_CONTRACT", params("exportType", "HTML", "requestData", "{}"), null)
                .get("data").getAsString());
        // GTDs exist after the sync, the map leads a GTD to the unc it was added with, and the
        // report for the first unc lists its two GTDs.
        assertEquals(Boolean.TRUE, data("GET_CURM_GTD", null, Map.of("action", "is_exist_curmgtd")).getAsBoolean());
        assertEquals("26010001/1481/0000/2/1", data("GET_CURM_GTD_NON_BLOCKED", null, Map.of("action", "get_gtd_to_unc_map",
                "gtds", List.of("10702020/160126/0005678"))).getAsJsonObject().get("10702020/160126/0005678").getAsString());
        assertEquals(2, rows(data("GET_CURM_GTD_REPORT", params("UNC", "26010001/1481/0000/2/1"), null)).size());
    }

    @Test
    void acceptCriteriaOfTheSentPayment() throws Exception {
        // Both checks give the same verdict: not accepted, with only the waiting LIMIT rule listed
        // because the recipient rule is already accepted.
        for (String uid : new String[] {"CHECK_ACCEPT_BEFORE_SAVE", "CHECK_ACCEPT_BEFORE_SIGN"}) {
            JsonObject check = data(uid, params("DOC_ID", String.valueOf(docId)), null).getAsJsonObject();
            assertEquals("false", check.get("accepted").getAsString(), uid);
            assertEquals(1, check.getAsJsonArray("criterions").size(), "the accepted recipient rule is passed");
            assertEquals("LIMIT", check.getAsJsonArray("criterions").get(0).getAsJsonObject().get("TYPE").getAsString());
        }
        // Without DOC_ID the save check answers accepted, while the sign check refuses with a
        // message naming the missing parameter.
        assertEquals("true", data("CHECK_ACCEPT_BEFORE_SAVE", params(), null).getAsJsonObject().get("accepted").getAsString());
        assertEquals("Не задан обязательный параметр DOC_ID", request("CHECK_ACCEPT_BEFORE_SIGN", params(), null).get("data").getAsString());
        // GET_DOC_ACCEPT_CRITERIA lists both rules whatever their state.
        assertEquals(2, data("GET_DOC_ACCEPT_CRITERIA", params("DOC_ID", String.valueOf(docId)), null).getAsJsonObject()
                .getAsJsonArray("criterions").size());
        assertEquals(1, data("GET_ACCEPT_LIMITS", params("TYPE", "payment"), null).getAsJsonArray().size());
        assertTrue(DocsTestClient.ok(DocsTestClient.service("GET", "/reports/acceptLimits/payment", null)).contains("Лимит на платежи"));
        // A non-numeric DOC_ID is refused with a message quoting the bad value.
        assertEquals("Некорректное значение параметра DOC_ID: x", request("GET_DOC_ACCEPT_CRITERIA", params("DOC_ID", "x"), null).get("data").getAsString());
    }

    @Test
    void notificationsPartialPaymentsAndOtherBooks() throws Exception {
        // Without filters the SMS report returns all three messages.
        assertEquals(3, rows(data("GET_SMS_REPORT", params(), null)).size());
        // The SMS channel and the date range leave only the first SMS, since the later one falls
        // after endDate.
        String sms = DocsTestClient.ok(DocsTestClient.service("GET", "/reports/notifications?beginDate=01.01.2026&endDate=15.01.2026&channelType=SMS", null));
        assertTrue(sms.contains("Списание 100.00") && !sms.contains("Зачисление"), sms);
        // channelTypeId 1 selects only the email message.
        String email = MachineExportIT.csv("MACHINE_EXPORT_NOTIFICATION_STATISTIC_REPORT", Map.of("channelTypeId", "1"));
        assertTrue(email.contains("Выписка готова") && !email.contains("Списание"), email);

        // Partial payments are found by operation code, a comma list of ciphers that includes 01,
        // and the bank document id ABS-7 used by both operations. The first is part 1, with 40.00
        // paid and 60.00 left.
        JsonArray partial = data("GET_PARTIAL_PAYMENTS", params("OPER_CODE", "16", "PAY_DOC_CIPHER", "02,01", "ABS_DOC_ID", "ABS-7"), null).getAsJsonArray();
        assertEquals(2, partial.size());
        JsonObject first = partial.get(0).getAsJsonObject();
        assertEquals(List.of("1", "60.00", "40.00", "11.01.2026"), List.of(first.get("numPartialPay").getAsString(),
                first.get("remainderSum").getAsString(), first.get("operAmount").getAsString(), first.get("operDate").getAsString()));
        // ABS-8 matches no operation, so the answer is an empty array.
        assertEquals(0, data("GET_PARTIAL_PAYMENTS", params("OPER_CODE", "16", "PAY_DOC_CIPHER", "01", "ABS_DOC_ID", "ABS-8"), null).getAsJsonArray().size());

        // Each row's content is FIELD=value text, so the second state charge is found by its
        // amount.
        assertTrue(rows(data("GET_STATE_CHARGES", params(), null)).get(1).get("content").getAsString().contains("AMOUNT=400.00"));
        assertEquals(2, rows(data("GET_INVESTMENT_REFS", params(), null)).size());
        assertTrue(rows(data("GET_WEB_TEXT", params(), null)).get(0).get("content").getAsString().contains("TEXT=Добро пожаловать"));
    }

    /**
     * Builds one item of budget 11 as record text with unquoted keys, like the other records; left
     * and right are its nested-set keys.
     */
    private static String item(int id, String code, String name, String limit, int level, int left, int right, int section) {
        return "{externalId:" + id + ",BUDGET_ID:11,CODE:'" + code + "',DESCRIPTION:'" + name + "',SUM_LIMIT:'" + limit + "',NESTING_LEVEL:" + level
                + ",LEFT_KEY:" + left + ",RIGHT_KEY:" + right + ",SECTION_ID:" + section + ",IN_BUDGET:'1'}";
    }

    /**
     * Builds one debit operation on ACCOUNT with operation code 16, cipher 01 and bank document
     * ABS-7, and puts the part number and remainder into the zzzzzz fields.
     */
    private static String partial(String date, String number, String amount, String part, String remainder) {
        return "{account:'" + ACCOUNT + "',date:'" + date + "',documentDate:'" + date + "',documentNumber:'" + number + "',operationCode:'16',"
                + "debit:'" + amount + "',zzzzzzPayDocCipher:'01',zzzzzzzzzzzzzzzzPayDocAbsId:'ABS-7',zzzzzzNumPartialPay:'" + part
                + "',zzzzzzRemainderSum:'" + remainder + "'}";
    }

    /**
     * Collects the objects of the content array of a data answer, keeping their order; it fails if
     * content is missing.
     */
    private static List<JsonObject> rows(JsonElement data) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonObject().getAsJsonArray("content")) {
            rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    private static List<String> values(List<JsonObject> rows, String name) {
        List<String> values = new ArrayList<>();
        for (JsonObject r : rows) {
            values.add(r.get(name).getAsString());
        }
        return values;
    }

    /**
     * Queues records of one kind at the bank for this client; nothing reaches the client database
     * until the next sync.
     */
    private static void add(String kind, String records) throws Exception {
        BankServerFixture.addRecords(kind, login[1], records);
    }

    /**
     * Returns the sync's answer text, which reports the number of records received per kind.
     */
    private static String sync() throws Exception {
        return BankServerFixture.sync();
    }
}
