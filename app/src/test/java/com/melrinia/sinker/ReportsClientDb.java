package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import __.pw;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.DateUtils;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client database of the statement, budget, contract, currency control and report tests: a client
 * registered with the bank stand-in, whose bank records come with a sync; its statement and documents
 * made once with the program's database classes in db/ of the test server; mounted through
 * /sinkerTransportBridge as the page does, with the firmware the page installs.
 */
public final class ReportsClientDb {

    /** The bank's id of the client, registered with the bank stand-in at the first mount. */
    public static String CLIENT;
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
        return TestServer.send(method, "/protected/services" + path, body == null ? null : GSON.toJson(body), TestServer.TAB);
    }

    @SuppressWarnings("unchecked")
    public static <T> T json(HttpResponse<String> r, Class<T> cls) {
        assertEquals(200, r.statusCode(), r.body());
        return GSON.fromJson(r.body(), cls);
    }

    /**
     * The bank's records (budgets, contracts, currency control, notifications, accept criteria) come with a
     * sync of a client registered with the bank stand-in; the statement and the client's documents are
     * written here.
     */
    private static void create() throws Exception {
        String[] login = RemoteIT.login("ООО Отчеты", "5", "Отчетов", "Олег");
        try {
            String c = login[1];
            BankServerFixture.addRecords("budget", c, "[{externalId:" + BUDGET + ",BUDGET_NAME:'Бюджет 2024',BEGIN_DATE:'01.01.2024',"
                    + "END_DATE:'31.03.2024',REF_ID:601}]");
            BankServerFixture.addRecords("budget_codes_ref", c, "[{externalId:601,NAME:'Статьи ДДС'}]");
            BankServerFixture.addRecords("budget_codes_sections", c, "[{externalId:" + SECTION_COSTS + ",NAME:'Расходы',IS_DEFAULT:1,TYPE:0},"
                    + "{externalId:" + SECTION_INCOME + ",NAME:'Поступления',IS_DEFAULT:0,TYPE:1}]");
            BankServerFixture.addRecords("budget_accounts", c, "[{externalId:901,budgetId:" + BUDGET + ",BIC:'" + BIC + "',ACCOUNT:'" + ACCOUNT + "'}]");
            BankServerFixture.addRecords("budget_item", c, "[" + item(801, "100", "Расходы всего", "1000.00", 1, 1, 4, SECTION_COSTS) + ","
                    + item(802, "110", "Аренда", "600.00", 2, 2, 3, SECTION_COSTS) + "," + item(803, "200", "Выручка", "5000.00", 1, 5, 6, SECTION_INCOME) + "]");
            BankServerFixture.addRecords("contract", c, "[" + contract(CONTRACT, "Д-7", 1) + "," + contract(42, "Д-8", 2) + "]");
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
            BankServerFixture.sync();
        } finally {
            unmount();
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        CLIENT = login[1];
        pw db = DatabaseManager.getDatabase(CLIENT + ".odb");
        db.b();
        try {
            IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, db);
            ClientInfo client = dao.loadClientInfo();
            client.content = "{\"main\":{\"NAME\":\"ООО Отчеты\"},\"banks\":[{\"BIC\":\"" + BIC + "\",\"BIC_CODE\":\"" + BIC
                    + "\"}],\"permissions\":{\"opers\":\"1\"}}";
            dao.updateOrm(client);
            // the statement's account instead of the one the registration opened
            for (AccountInfo opened : dao.list(AccountInfo.class))
                dao.deleteOrm(opened.oid);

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

            db.insert(expense("15.01.2024", "1", Status.EXECUTED, "110", "250.00", SECTION_COSTS));
            db.insert(expense("20.02.2024", "2", Status.EXECUTED, "200", "700.00", SECTION_INCOME));
            db.insert(expense("21.02.2024", "3", Status.DELETED, "110", "999.00", SECTION_COSTS));

            db.insert(payment("1", Status.EXECUTED, "300.00", "Д-7"));
            db.insert(payment("2", Status.READY, "50.00", "Д-7"));
            db.insert(payment("3", Status.EXECUTED, "70.00", "Д-8"));

            db.insert(document("doc/currency_payment", "cp1", Status.READY, 7L, UNC));
            db.insert(document("doc/currency_payment", "cp2", Status.READY, 8L, "24010002/1481/0000/2/1"));
            db.insert(document("doc/currency_payment", "cp3", Status.DELETED, 9L, UNC));
            db.insert(document("doc/inquiry", "inq1", Status.EXECUTED, 3L, new Object[] {new Object[] {UNC}}));
            db.insert(document("doc/bargain_passport_contract", "bp1", Status.ACCEPTED, 5L, "24010001", "1481", "0000", "2", "1"));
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

    private static String item(long id, String code, String name, String limit, long level, long left, long right, long section) {
        return "{externalId:" + id + ",BUDGET_ID:" + BUDGET + ",CODE:'" + code + "',DESCRIPTION:'" + name + "',SUM_LIMIT:'" + limit
                + "',NESTING_LEVEL:" + level + ",LEFT_KEY:" + left + ",RIGHT_KEY:" + right + ",SECTION_ID:" + section + ",IN_BUDGET:'1'}";
    }

    private static String contract(long id, String number, int status) {
        return "{id:" + id + ",number:'" + number + "',date:'10.01.2024',inn:'7701234567',kpp:'770101001',status:" + status + "}";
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

}
