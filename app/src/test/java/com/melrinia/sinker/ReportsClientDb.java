package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import __.pw;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.util.DateUtils;
import com.google.gson.Gson;

import java.io.File;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client database of the statement, budget, contract, currency control and report tests: made
 * once with the program's database classes in db/ of the test server, mounted through
 * /sinkerTransportBridge as the page does, with the firmware the page installs.
 */
public final class ReportsClientDb {

    public static final String CLIENT = "9090901";
    public static final String ACCOUNT = "40702810900000000901";
    public static final String BIC = "044525901";
    public static final String UNC = "24010001/1481/0000/2/1";
    public static final long BUDGET = 501, SECTION_COSTS = 701, SECTION_INCOME = 702, CONTRACT = 41;

    private static final Gson GSON = new Gson();

    private ReportsClientDb() {
    }

    public static synchronized void mount() throws Exception {
        TestServer.url();
        TestServer.installFirmware();
        if (!new File(DatabaseManager.DB_DIR, CLIENT + ".odb").exists())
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
        return TestServer.send(method, "/protected/services" + path, body == null ? null : GSON.toJson(body), TestServer.TAB);
    }

    @SuppressWarnings("unchecked")
    public static <T> T json(HttpResponse<String> r, Class<T> cls) {
        assertEquals(200, r.statusCode(), r.body());
        return GSON.fromJson(r.body(), cls);
    }

    private static void create() throws Exception {
        pw db = DatabaseManager.getDatabase(CLIENT + ".odb");
        db.b();
        try {
            ClientSyncInfo sync = new ClientSyncInfo();
            sync.clientId = CLIENT;
            sync.password = "";
            db.insert(sync);
            ClientInfo client = new ClientInfo();
            client.content = "{\"main\":{\"NAME\":\"ООО Отчеты\"},\"banks\":[{\"BIC\":\"" + BIC
                    + "\"}],\"permissions\":{\"opers\":\"1\"}}";
            db.insert(client);

            AccountInfo account = new AccountInfo();
            account.id = 1;
            account.account = ACCOUNT;
            account.bic = BIC;
            account.currency = "RUR";
            account.openDate = date("01.01.2024");
            account.openSaldo = new BigDecimal("0.00");
            account.zzzlastClosedOperDate = date("10.01.2024");
            db.insert(account);
            saldo(db, "05.01.2024", "0.00", "0.00", "1000.00", "1000.00");
            saldo(db, "09.01.2024", "1000.00", "100.00", "250.00", "1150.00");
            saldo(db, "11.01.2024", "1150.00", "40.00", "0.00", "1110.00");
            saldo(db, "12.01.2024", "1110.00", "30.00", "0.00", "1080.00");
            db.insert(operation("05.01.2024", "01", null, "1000.00", "ИП Иванов", "Взнос в уставный капитал", "REF-C"));
            db.insert(operation("09.01.2024", "11", "100.00", null, "ООО Ромашка", "Оплата аренды", "REF-B"));
            db.insert(operation("09.01.2024", "12", null, "250.00", "ИП Иванов", "Возврат займа", "REF-A"));
            db.insert(operation("09.01.2024", "14", "0.00", null, "Банк", "Переоценка", "REF-D"));
            db.insert(partialPay(operation("11.01.2024", "13", "40.00", null, "ООО Ромашка", "Частичная оплата", "REF-E"), "1", "60.00"));
            db.insert(partialPay(operation("12.01.2024", "15", "30.00", null, "ООО Ромашка", "Частичная оплата", "REF-F"), "2", "30.00"));

            db.insert(ref(new BudgetInfo(), BUDGET, "Бюджет 2024", date("01.01.2024"), date("31.03.2024"), 601L));
            db.insert(ref(new BudgetCodesRefInfo(), 601, "Статьи ДДС"));
            db.insert(ref(new BudgetCodeSectionInfo(), SECTION_COSTS, "Расходы", 1L, 0L));
            db.insert(ref(new BudgetCodeSectionInfo(), SECTION_INCOME, "Поступления", 0L, 1L));
            BudgetAccountsInfo budgetAccount = ref(new BudgetAccountsInfo(), 901, null, null, BIC, ACCOUNT);
            budgetAccount.budgetId = BUDGET;
            db.insert(budgetAccount);
            db.insert(item(801, "100", "Расходы всего", "1000.00", 1, 1, 4, SECTION_COSTS));
            db.insert(item(802, "110", "Аренда", "600.00", 2, 2, 3, SECTION_COSTS));
            db.insert(item(803, "200", "Выручка", "5000.00", 1, 5, 6, SECTION_INCOME));
            db.insert(expense("15.01.2024", "1", Status.EXECUTED, "110", "250.00", SECTION_COSTS));
            db.insert(expense("20.02.2024", "2", Status.EXECUTED, "200", "700.00", SECTION_INCOME));
            db.insert(expense("21.02.2024", "3", Status.DELETED, "110", "999.00", SECTION_COSTS));

            db.insert(contract(CONTRACT, "Д-7", 1));
            db.insert(contract(42, "Д-8", 2));
            db.insert(payment("1", Status.EXECUTED, "300.00", "Д-7"));
            db.insert(payment("2", Status.READY, "50.00", "Д-7"));
            db.insert(payment("3", Status.EXECUTED, "70.00", "Д-8"));

            db.insert(curmContract("c1", 1));
            db.insert(curmContract("c2", 3));
            db.insert(document("doc/currency_payment", "cp1", Status.READY, 7L, UNC));
            db.insert(document("doc/currency_payment", "cp2", Status.READY, 8L, "24010002/1481/0000/2/1"));
            db.insert(document("doc/currency_payment", "cp3", Status.DELETED, 9L, UNC));
            db.insert(document("doc/inquiry", "inq1", Status.EXECUTED, 3L, new Object[] {new Object[] {UNC}}));
            db.insert(document("doc/bargain_passport_contract", "bp1", Status.ACCEPTED, 5L, "24010001", "1481", "0000", "2", "1"));
            db.insert(gtd("10702020/150124/0001234", UNC));
            db.insert(gtd("10702020/160124/0005678", UNC));
            db.insert(gtd("10702020/170124/0009999", "24010002/1481/0000/2/1"));

            db.insert(message(0, "10.01.2024 12:00:00", "+79990000001", "Списание 100.00"));
            db.insert(message(1, "11.01.2024 09:30:00", "buh@example.ru", "Выписка готова"));
            db.insert(message(0, "20.01.2024 18:15:00", "+79990000001", "Зачисление 250.00"));
            AcceptCriteriaInfo limit = new AcceptCriteriaInfo();
            limit.externalId = 1001;
            limit.content = new Object[] {"LIMIT", null, null, new BigDecimal("10000.00"), null, null, null, null, null, null,
                    null, null, "1", "doc/payment", "Лимит на платежи", "Превышен дневной лимит", null, null, null};
            db.insert(limit);
            AcceptCriteriaInfo budgetRule = new AcceptCriteriaInfo();
            budgetRule.externalId = 1002;
            budgetRule.content = new Object[] {"BUDGET_ITEM", "110", "Аренда"};
            db.insert(budgetRule);
        } finally {
            db.c();
        }
    }

    public static Date date(String s) {
        return DateUtils.parseTimestamp(s, true);
    }

    private static void saldo(pw db, String day, String in, String debit, String credit, String out) throws Exception {
        AccountSaldo s = new AccountSaldo();
        s.accountId = 1;
        s.date = date(day);
        s.inSaldo = new BigDecimal(in);
        s.sDebit = new BigDecimal(debit);
        s.sCredit = new BigDecimal(credit);
        s.outSaldo = new BigDecimal(out);
        db.insert(s);
    }

    private static AccountOperation operation(String day, String num, String debit, String credit, String corr, String purpose, String ref) {
        AccountOperation o = new AccountOperation();
        o.accountId = 1;
        o.date = date(day);
        o.documentDate = o.date;
        o.documentNumber = num;
        o.operationCode = "01";
        o.debit = debit == null ? null : new BigDecimal(debit);
        o.credit = credit == null ? null : new BigDecimal(credit);
        o.corrName = corr;
        o.paymentPurpose = purpose;
        o.zzzzzzzOperationRef = ref;
        return o;
    }

    private static AccountOperation partialPay(AccountOperation o, String number, String remainder) {
        o.operationCode = "16";
        o.zzzzzzPayDocCipher = "01";
        o.zzzzzzzzzzzzzzzzPayDocAbsId = "ABS-7";
        o.zzzzzzNumPartialPay = number;
        o.zzzzzzRemainderSum = new BigDecimal(remainder);
        return o;
    }

    private static <T extends ContentRef> T ref(T ref, long id, Object... content) {
        ref.externalId = id;
        ref.content = content;
        return ref;
    }

    private static BudgetItemInfo item(long id, String code, String name, String limit, long level, long left, long right, long section) {
        return ref(new BudgetItemInfo(), id, BUDGET, code, name, new BigDecimal(limit), null, null, null, null,
                null, null, null, level, left, right, section, "1", null, null);
    }

    private static PersistentDocument expense(String day, String num, Status status, String code, String amount, long section) {
        Object[] row = {code, new BigDecimal(amount), null, BUDGET, "Бюджет 2024", null, section};
        return document("doc/budget_expense_list", null, status, date(day), num, ACCOUNT, BIC, "1", new BigDecimal(amount),
                new Object[] {row});
    }

    private static PersistentDocument payment(String num, Status status, String amount, String contractNum) {
        Object[] content = new Object[36];
        content[0] = date("16.01.2024");
        content[1] = num;
        content[6] = new BigDecimal(amount);
        content[11] = "ООО Поставщик";
        content[18] = "Оплата по договору " + contractNum;
        content[31] = date("10.01.2024");
        content[32] = contractNum;
        return document("doc/payment", null, status, content);
    }

    private static PersistentDocument document(String type, String externalId, Status status, Object... content) {
        PersistentDocument d = new PersistentDocument();
        d.type = type;
        d.externalId = externalId;
        d.status = status.intValue();
        if (!(content[0] instanceof Date)) {
            Object[] withDate = new Object[content.length + 2];
            withDate[0] = date("17.01.2024");
            withDate[1] = content[0];
            System.arraycopy(content, 1, withDate, 2, content.length - 1);
            content = withDate;
        }
        d.content = content;
        return d;
    }

    private static Contract contract(long id, String number, int status) {
        Contract c = new Contract();
        c.id = id;
        c.number = number;
        c.date = date("10.01.2024");
        c.inn = "7701234567";
        c.kpp = "770101001";
        c.status = status;
        return c;
    }

    private static CurmContractInfo curmContract(String id, int status) {
        CurmContractInfo c = new CurmContractInfo();
        c.externalId = id;
        c.data = "{\"contractId\":\"" + id + "\",\"unc\":\"" + UNC + "\",\"status\":" + status + "}";
        return c;
    }

    private static CurmGtd gtd(String number, String unc) {
        CurmGtd g = new CurmGtd();
        g.gtd = number;
        g.unc = unc;
        return g;
    }

    private static SentMessageInfo message(int channel, String time, String address, String text) {
        SentMessageInfo m = new SentMessageInfo();
        m.channelType = channel;
        m.date = date(time);
        m.address = address;
        m.text = text;
        return m;
    }
}
