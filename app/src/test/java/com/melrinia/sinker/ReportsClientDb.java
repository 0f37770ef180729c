/*
 * Shared client database for the report tests. It is built once and then mounted on every call to
 * mount(). create() registers a client, loads the bank-side records (budget, contracts, currency
 * control, messages, accept criteria, accounts and operations) and syncs them. It then makes the
 * client's documents through the Handler keys in the page's order (CREATE_DOCUMENT, SAVE_DOC,
 * LOAD_DOC, SIGN_DOC). A second sync sends them, bank-side statuses are set on some of them, and a
 * last sync brings those statuses back. The public constants and the ids filled in during create
 * are what the tests compare against.
 */
package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client database of the statement, budget, contract, currency control and report tests: a client
 * registered with the bank stand-in, whose account, operations and bank records come with a sync, and whose
 * budget expense lists and payments are made with the Handler keys the page calls and sent to the bank; mounted
 * through /sinkerTransportBridge as the page does, with the firmware the page installs.
 */
public final class ReportsClientDb {

    /** The bank's id of the client, registered with the bank stand-in at the first mount. */
    public static String CLIENT;
    /**
     * The statement account: the operations, the currency payments' CLN_ACCOUNT and every
     * CREATE_DOCUMENT template use it.
     */
    public static final String ACCOUNT = "40702810900000000901";
    /** A second account of the budget, opened 10.01.2024 with 500.00. */
    public static final String ACCOUNT_10_01 = "40702810900000000902";
    /** The stand-in bank's BIC, at which add-account opens the account. */
    public static final String BIC = "044525999";
    /** The account's id (the bank's IBANK_CODE), known after the first mount. */
    public static int ACCOUNT_ID;
    /**
     * Shared by both currency control contracts, two of the three customs declarations, two of the
     * three currency payments, the inquiry and the split passport number.
     */
    public static final String UNC = "24010001/1481/0000/2/1";
    /** The bank's id of the currency payment of the contract UNC, known after the first mount. */
    public static String CURRENCY_PAYMENT;
    /**
     * Ids in the bank's records: BUDGET and the section ids are the externalIds that the items and
     * expense lists point to, and CONTRACT is the id of the first contract record.
     */
    public static final long BUDGET = 501, SECTION_COSTS = 701, SECTION_INCOME = 702, CONTRACT = 41;

    private static final Gson GSON = new Gson();

    private ReportsClientDb() {
    }

    /**
     * synchronized so that test classes mounting at the same time create the client only once;
     * CLIENT stays null until create finishes, so a failed create is retried on the next mount.
     */
    public static synchronized void mount() throws Exception {
        TestServer.url();
        TestServer.installFirmware();
        // create unmounts at its end, so the mount below is needed even right after creating.
        if (CLIENT == null)
            create();
        assertEquals(200, TestServer.service("/sinkerTransportBridge/mountClientDB/" + CLIENT, "").statusCode());
    }

    public static void unmount() throws Exception {
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
    }

    /** A Handler key through /sinkerTransportBridge/doRequest: the Response as a map (uid, data, type). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> request(String uid, Map<String, ?> param, Object data) throws Exception {
        Map<String, Object> rq = new LinkedHashMap<>();
        rq.put("uid", uid);
        rq.put("param", param);
        rq.put("data", data);
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/doRequest", GSON.toJson(rq));
        assertEquals(200, r.statusCode(), r.body());
        return GSON.fromJson(r.body(), Map.class);
    }

    /** A REST service: status and body. */
    public static HttpResponse<String> service(String method, String path, Object body) throws Exception {
        // A null body is sent as no body whatever the method.
        return TestServer.send(method, "/protected/services" + path, body == null ? null : GSON.toJson(body), TestServer.TAB);
    }

    @SuppressWarnings("unchecked")
    public static <T> T json(HttpResponse<String> r, Class<T> cls) {
        assertEquals(200, r.statusCode(), r.body());
        return GSON.fromJson(r.body(), cls);
    }

    /**
     * The bank's records (budgets, contracts, currency control, notifications, accept criteria), the account with
     * its operations and the statuses of the client's documents come with syncs of a client registered with the
     * bank stand-in; the budget expense lists and the contract payments are made, signed and sent with the Handler
     * keys the page calls. The currency control documents too.
     */
    private static void create() throws Exception {
        // login[0] is the signer session, login[1] the client's bank id used by every record
        // below, and login[2] the key id passed to SIGN_DOC.
        String[] login = RemoteIT.login("ООО Отчеты", "5", "Отчетов", "Олег");
        String c = login[1];
        try {
            // The budget's REF_ID 601 must equal the externalId of the codes book, and the
            // accounts and items point back to BUDGET.
            BankServerFixture.addRecords("budget", c, "[{externalId:" + BUDGET + ",BUDGET_NAME:'Бюджет 2024',BEGIN_DATE:'01.01.2024',"
                    + "END_DATE:'31.03.2024',REF_ID:601}]");
            BankServerFixture.addRecords("budget_codes_ref", c, "[{externalId:601,NAME:'Статьи ДДС'}]");
            BankServerFixture.addRecords("budget_codes_sections", c, "[{externalId:" + SECTION_COSTS + ",NAME:'Расходы',IS_DEFAULT:1,TYPE:0},"
                    + "{externalId:" + SECTION_INCOME + ",NAME:'Поступления',IS_DEFAULT:0,TYPE:1}]");
            BankServerFixture.addRecords("budget_accounts", c, "[{externalId:901,budgetId:" + BUDGET + ",BIC:'" + BIC + "',ACCOUNT:'" + ACCOUNT + "'},"
                    + "{externalId:902,budgetId:" + BUDGET + ",BIC:'" + BIC + "',ACCOUNT:'" + ACCOUNT_10_01 + "'}]");
            // LEFT_KEY and RIGHT_KEY nest the items: 801 spans 1 to 4 and holds 802 at 2 to 3 one
            // level down, while 803 spans 5 to 6 in the income section.
            BankServerFixture.addRecords("budget_item", c, "[" + item(801, "100", "Расходы всего", "1000.00", 1, 1, 4, SECTION_COSTS) + ","
                    + item(802, "110", "Аренда", "600.00", 2, 2, 3, SECTION_COSTS) + "," + item(803, "200", "Выручка", "5000.00", 1, 5, 6, SECTION_INCOME) + "]");
            BankServerFixture.addRecords("contract", c, "[" + contract(CONTRACT, "Д-7", 1) + "," + contract(42, "Д-8", 2) + "]");
            // Two currency control contracts on the same UNC, with statuses 1 and 3.
            BankServerFixture.addRecords("curm_contract", c, "[{externalId:'c1',data:{contractId:'c1',unc:'" + UNC + "',status:1}},"
                    + "{externalId:'c2',data:{contractId:'c2',unc:'" + UNC + "',status:3}}]");
            BankServerFixture.addRecords("curm_gtd", c, "[{gtd:'10702020/150124/0001234',unc:'" + UNC + "'},{gtd:'10702020/160124/0005678',unc:'"
                    + UNC + "'},{gtd:'10702020/170124/0009999',unc:'24010002/1481/0000/2/1'}]");
            BankServerFixture.addRecords("sent_message", c, "[{channelType:0,date:'10.01.2024 12:00:00',address:'+79990000001',text:'Списание 100.00'},"
                    + "{channelType:1,date:'11.01.2024 09:30:00',address:'buh@example.ru',text:'Выписка готова'},"
                    + "{channelType:0,date:'20.01.2024 18:15:00',address:'+79990000001',text:'Зачисление 250.00'}]");
            BankServerFixture.addRecords("accept_criteria", c, "[{externalId:1001,docId:0,TYPE:'LIMIT',EXCESS_AMOUNT:'10000.00',LIMIT_TYPE:1,"
                    + "LIMIT_DOC_TYPE:'doc/payment',RULE_NAME:'Лимит на платежи',RULE_MSG:'Превышен дневной лимит'},"
                    + "{externalId:1002,docId:0,TYPE:'BUDGET_ITEM',BUDGET_ITEM_CODE:'110',BUDGET_ITEM_DESCRIPTION:'Аренда'}]");
            // the statement's account, opened 01.01.2024 with the operational days up to 10.01 closed, and its operations
            bank("add-account", c, ACCOUNT, "0", "01.01.2024", "10.01.2024");
            bank("add-account", c, ACCOUNT_10_01, "500", "10.01.2024");
            // A credit of 1000 on the statement account, added by command rather than by record.
            bank("add-operation", ACCOUNT, "05.01.2024", "credit", "1000", "40802810000000000077", "ИП Иванов", "Взнос в уставный капитал");
            // One credit and three debits, one of them 0.00; the last two carry the partial
            // payment fields through the more argument.
            BankServerFixture.addRecords("operation", c, "[" + operation("09.01.2024", "11", "100.00", null, "ООО Ромашка", "Оплата аренды", "REF-B", "")
                    + "," + operation("09.01.2024", "12", null, "250.00", "ИП Иванов", "Возврат займа", "REF-A", "")
                    + "," + operation("09.01.2024", "14", "0.00", null, "Банк", "Переоценка", "REF-D", "")
                    + "," + operation("11.01.2024", "13", "40.00", null, "ООО Ромашка", "Частичная оплата", "REF-E", partialPay("1", "60.00"))
                    + "," + operation("12.01.2024", "15", "30.00", null, "ООО Ромашка", "Частичная оплата", "REF-F", partialPay("2", "30.00")) + "]");
            // With no execution delay the bank executes the sent documents within the syncs below;
            // the finally block sets the delay back to 30.
            bank("set", "execDelaySeconds", "0");
            BankServerFixture.sync();

            // the client's documents: sent, accepted and executed by the bank; one expense list the bank deletes
            long[] lists = {expense(login, "15.01.2024", "1", "110", "250.00", SECTION_COSTS), expense(login, "20.02.2024", "2", "200", "700.00", SECTION_INCOME),
                    expense(login, "21.02.2024", "3", "110", "999.00", SECTION_COSTS)};
            payment(login, "1", "300.00", "Д-7");
            payment(login, "3", "70.00", "Д-8");
            // currency control: payments of the contract (one the bank deletes) and of another, an inquiry, a passport
            long[] currency = {currencyPayment(login, "7", UNC), currencyPayment(login, "8", "24010002/1481/0000/2/1"),
                    currencyPayment(login, "9", UNC)};
            Map<String, Object> inquiry = template("doc/inquiry");
            inquiry.put("NUM_DOC", "3");
            inquiry.put("LIST", List.of(Map.of("UNC", UNC)));
            saveAndSign(login, "doc/inquiry", inquiry);
            Map<String, Object> passport = template("doc/bargain_passport_contract");
            passport.put("NUM_DOC", "5");
            // The UNC splits on "/" into five parts: 24010001, 1481, 0000, 2 and 1 go to BP_1
            // through BP_5.
            String[] bp = UNC.split("/");
            for (int i = 0; i < bp.length; i++)
                passport.put("BP_" + (i + 1), bp[i]);
            saveAndSign(login, "doc/bargain_passport_contract", passport);
            // This sync sends the signed documents, so the bank now has them; externalId can find
            // a document only after that, and the sync after the status changes brings DELETED
            // back to the client.
            BankServerFixture.sync();
            bank("set-status", externalId(c, lists[2]), String.valueOf(Status.DELETED.intValue()), "Удален");
            bank("set-status", externalId(c, currency[2]), String.valueOf(Status.DELETED.intValue()), "Удален");
            CURRENCY_PAYMENT = externalId(c, currency[0]);
            BankServerFixture.sync();
            // signed, not yet sent
            payment(login, "2", "50.00", "Д-7");
            // ACCOUNT_ID is read while the database is still mounted, before the finally block
            // unmounts it; the row is found by its account number.
            for (AccountInfo a : DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase()).list(AccountInfo.class))
                if (ACCOUNT.equals(a.account))
                    ACCOUNT_ID = a.id;
        } finally {
            bank("set", "execDelaySeconds", "30");
            unmount();
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        // Set only after every step has succeeded, which marks the database as built.
        CLIENT = c;
    }

    public static Date date(String s) {
        return DateUtils.parseTimestamp(s, true);
    }

    private static void bank(String... command) throws Exception {
        // Two extra slots are appended so that every command runs against the fixture's state
        // directory: ("set", "execDelaySeconds", "0") becomes those three plus "--state" and the
        // path.
        String[] args = Arrays.copyOf(command, command.length + 2);
        args[command.length] = "--state";
        args[command.length + 1] = BankServerFixture.start().getPath();
        bankserver.BankServer.main(args);
    }

    /** An operation as the bank sends it with the statement (add-records operation). */
    private static String operation(String day, String num, String debit, String credit, String corr, String purpose, String ref, String more) {
        // Builds the record as text with single-quoted values; debit or credit is left out when
        // null, and more goes just before the closing brace, so it must be empty or begin with a
        // comma.
        return "{account:'" + ACCOUNT + "',date:'" + day + "',documentDate:'" + day + "',documentNumber:'" + num + "',operationCode:'01',"
                + (debit == null ? "" : "debit:'" + debit + "',") + (credit == null ? "" : "credit:'" + credit + "',")
                + "corrName:'" + corr + "',paymentPurpose:'" + purpose + "',zzzzzzzOperationRef:'" + ref + "'" + more + "}";
    }

    private static String partialPay(String number, String remainder) {
        // Begins with a comma so that it fits operation's more argument.
        return ",operationCode:'16',zzzzzzPayDocCipher:'01',zzzzzzzzzzzzzzzzPayDocAbsId:'ABS-7',zzzzzzNumPartialPay:'" + number
                + "',zzzzzzRemainderSum:'" + remainder + "'";
    }

    private static String item(long id, String code, String name, String limit, long level, long left, long right, long section) {
        // Every item belongs to BUDGET and is marked IN_BUDGET.
        return "{externalId:" + id + ",BUDGET_ID:" + BUDGET + ",CODE:'" + code + "',DESCRIPTION:'" + name + "',SUM_LIMIT:'" + limit
                + "',NESTING_LEVEL:" + level + ",LEFT_KEY:" + left + ",RIGHT_KEY:" + right + ",SECTION_ID:" + section + ",IN_BUDGET:'1'}";
    }

    private static String contract(long id, String number, int status) {
        // The contracts differ only in id, number and status.
        return "{id:" + id + ",number:'" + number + "',date:'10.01.2024',inn:'7701234567',kpp:'770101001',status:" + status + "}";
    }

    /** A budget expense list made as the page makes it (CREATE_DOCUMENT, SAVE_DOC), signed. */
    private static long expense(String[] login, String day, String num, String code, String amount, long section) throws Exception {
        // The template comes from CREATE_DOCUMENT, so only the fields of this list are set; its
        // one item carries the same amount as the document.
        Map<String, Object> doc = template("doc/budget_expense_list");
        doc.put("DATE_DOC", day);
        doc.put("NUM_DOC", num);
        doc.put("BIC", BIC);
        doc.put("OPER_TYPE", "1");
        doc.put("AMOUNT", amount);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("ITEM_CODE", code);
        item.put("ITEM_AMOUNT", amount);
        item.put("ITEM_PAYMENT_DETAILS", "Списание " + num);
        item.put("ITEM_BUDGET_ID", String.valueOf(BUDGET));
        item.put("ITEM_BUDGET_NAME", "Бюджет 2024");
        item.put("ITEM_SOURCE_CODE", "1");
        item.put("ITEM_SECTION_ID", String.valueOf(section));
        // The label follows the section id: SECTION_COSTS gives the costs label, and any other id
        // gives the income label.
        item.put("ITEM_SECTION", section == SECTION_COSTS ? "Расходы" : "Поступления");
        doc.put("ITEMS", List.of(item));
        return saveAndSign(login, "doc/budget_expense_list", doc);
    }

    /** A currency payment of a contract (its UNC), made as the page makes it. */
    private static long currencyPayment(String[] login, String num, String unc) throws Exception {
        // Every currency payment uses the same day, account, 100.00 amount and USD; only the
        // number and the UNC differ.
        Map<String, Object> doc = template("doc/currency_payment");
        doc.put("DATE_DOC", "17.01.2024");
        doc.put("NUM_DOC", num);
        doc.put("UNC", unc);
        doc.put("CLN_ACCOUNT", ACCOUNT);
        doc.put("AMOUNT", "100.00");
        doc.put("CURRENCY", "USD");
        return saveAndSign(login, "doc/currency_payment", doc);
    }

    private static long payment(String[] login, String num, String amount, String contractNum) throws Exception {
        // The contract number is put both in CONTRACT_NUM and at the end of the payment details.
        Map<String, Object> doc = template("doc/payment");
        doc.put("DATE_DOC", "16.01.2024");
        doc.put("NUM_DOC", num);
        doc.put("AMOUNT", amount);
        doc.put("RCPT_NAME", "ООО Поставщик");
        doc.put("RCPT_INN", "7702000002");
        doc.put("RCPT_ACCOUNT", "40702810900000000002");
        doc.put("RCPT_BANK_BIC", BIC);
        doc.put("QUEUE", "5");
        doc.put("PAYMENT_DETAILS", "Оплата по договору " + contractNum);
        doc.put("CONTRACT_NUM", contractNum);
        doc.put("CONTRACT_CONCLUDE_DATE", "10.01.2024");
        return saveAndSign(login, "doc/payment", doc);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> template(String type) throws Exception {
        // The template is asked for the statement account and the fixture BIC; a type other than
        // "object" means a refusal, and the data is then shown in the assertion message.
        Map<String, Object> r = request("CREATE_DOCUMENT", Map.of("Content-Type", type, "acc", ACCOUNT, "bic", BIC), null);
        assertEquals("object", r.get("type"), String.valueOf(r.get("data")));
        return (Map<String, Object>) r.get("data");
    }

    /** SAVE_DOC, then SIGN_DOC with a signature of the document's text (FIELD=value lines, list records as LIST.n.FIELD, cp1251). */
    @SuppressWarnings("unchecked")
    private static long saveAndSign(String[] login, String type, Map<String, Object> doc) throws Exception {
        // SAVE_DOC answers the new document id, and the document is then read back with LOAD_DOC.
        Map<String, Object> saved = request("SAVE_DOC", Map.of("Content-Type", type), doc);
        assertEquals("object", saved.get("type"), String.valueOf(saved.get("data")));
        // The id comes back as a Double through the Map parse and is cut down to a long.
        long id = ((Number) saved.get("data")).longValue();
        Map<String, Object> loaded = (Map<String, Object>) request("LOAD_DOC", Map.of("Content-Type", type, "ID", String.valueOf(id)), null).get("data");
        StringBuilder text = new StringBuilder();
        // The signed text is built from the loaded content rather than from doc, so it holds the
        // values as stored, in the order Gson keeps them. One list record gives lines such as
        // ITEMS.0.ITEM_CODE=110.
        for (Map.Entry<String, Object> e : ((Map<String, Object>) loaded.get("content")).entrySet()) {
            if (e.getValue() instanceof List) {
                List<Map<String, Object>> records = (List<Map<String, Object>>) e.getValue();
                for (int i = 0; i < records.size(); i++)
                    for (Map.Entry<String, Object> f : records.get(i).entrySet())
                        text.append(e.getKey()).append('.').append(i).append('.').append(f.getKey()).append('=').append(f.getValue()).append('\n');
            } else
                text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // The signer session signs the hex of the text's Cp1251 bytes.
        String sign = RemoteIT.call("/signerSession/cmsSign/" + login[0], "{\"data\":\""
                + com.melrinia.util.Utils.bytesToHex(text.toString().getBytes(Charset.forName("Cp1251"))) + "\"}");
        // SIGN_DOC gets the signature, the key id from the login and the current time; data "1"
        // marks success.
        Map<String, Object> signed = request("SIGN_DOC", Map.of("Content-Type", type, "ID", String.valueOf(id), "SIGN", sign, "KEY_ID", login[2],
                "TIMESTAMP", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())), null);
        assertEquals("1", signed.get("data"), String.valueOf(signed));
        return id;
    }

    /** The bank's id of a document the client sent, from the bank's documents. */
    private static String externalId(String client, long id) throws Exception {
        // Reads the bank's documents.json from the fixture's state directory and matches on both
        // the client id and the client's document id; with no match the build stops with an
        // AssertionError.
        JsonArray docs = JsonParser.parseString(Files.readString(new File(BankServerFixture.start(), "documents.json").toPath(),
                StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement d : docs)
            if (client.equals(d.getAsJsonObject().get("clientId").getAsString()) && String.valueOf(id).equals(d.getAsJsonObject().get("clientDocId").getAsString()))
                return d.getAsJsonObject().get("externalId").getAsString();
        throw new AssertionError("the bank has no document " + id);
    }


}
