package com.melrinia.sinker.imp;

import static com.melrinia.sinker.imp.ImportClient.cp1251;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** IMPORT_UPLOAD then IMPORT_DOCUMENTS for each format, the documents in DOC_LIST. */
class ImportDocumentsIT {

    /**
     * Payer lines of a 1C document, naming the mounted client's own account, INN and BIC; they end
     * in LF, and cp1251 turns that into CRLF.
     */
    static final String PAYER = "ПлательщикСчет=" + ImportClient.ACCOUNT + "\nПлательщикИНН=7701234567\nПлательщик1=ООО Ромашка\n"
            + "ПлательщикБИК=044599001\n";
    /**
     * Recipient lines of every 1C payment: a party outside the client at the same BIC.
     */
    static final String RCPT = "ПолучательСчет=40702810500000000002\nПолучательИНН=7702345678\nПолучатель1=ООО Лютик\n"
            + "ПолучательБИК=044599001\n";

    /**
     * Builds one payment section; payment1C("101", "100.00") gives Номер=101, Сумма=100.00 and the
     * purpose "Оплата по счету 101", always with the same Дата.
     */
    static String payment1C(String number, String amount) {
        return "СекцияДокумент=Платежное поручение\nНомер=" + number + "\nДата=10.12.2026\nСумма=" + amount + "\n" + PAYER + RCPT
                + "ВидОплаты=01\nНазначениеПлатежа=Оплата по счету " + number + "\nКонецДокумента\n";
    }

    /**
     * Uploads, imports with DOC_TYPE docType (none when null) and requires every result to be
     * IMPORTED. A partial import fails here, so such a case calls the two steps directly.
     */
    static JsonArray importFile(String format, String docType, Object... files) throws Exception {
        ImportClient.upload("IMPORT_UPLOAD", format, files);
        JsonArray results = ImportClient.importDocuments("DOC_TYPE", docType);
        for (JsonElement result : results) {
            assertEquals("IMPORTED", result.getAsJsonObject().get("state").getAsString(), result.toString());
        }
        return results;
    }

    @AfterEach
    void unmount() throws Exception {
        // Runs after every test, including those that logged in a client of their own.
        ImportClient.unmount();
    }

    @Test
    void oneCExchangeFileGivesPaymentsAndRequest() throws Exception {
        ImportClient.mount();
        // Two payments and a payment request in one file. The request's payer is the outside party
        // and its recipient the client's account, given without a name or an INN.
        String file = "1CClientBankExchange\nВерсияФормата=1.03\nКодировка=Windows\n" + payment1C("101", "100.00")
                + payment1C("102", "200.50") + "СекцияДокумент=Платежное требование\nНомер=103\nДата=10.12.2026\nСумма=300.00\n"
                + "ПлательщикСчет=40702810500000000002\nПлательщикИНН=7702345678\nПлательщик1=ООО Лютик\nПлательщикБИК=044599001\n"
                + "ПолучательСчет=" + ImportClient.ACCOUNT + "\nПолучательБИК=044599001\nУсловиеОплаты1=1\nСрокАкцепта=5\n"
                + "НазначениеПлатежа=Требование по договору 5\nКонецДокумента\nКонецФайла\n";
        JsonArray results = importFile("1C", null, "exchange.txt", cp1251(file));
        // Results follow the order of the sections, so index 2 is the request.
        assertEquals(3, results.size());
        assertEquals("Платежное требование № 103 от 10.12.2026 на сумму 300.00", results.get(2).getAsJsonObject().get("name").getAsString());

        JsonArray payments = ImportClient.docList("doc/payment");
        JsonObject second = ImportClient.byNumber(payments, "102");
        assertNotNull(ImportClient.byNumber(payments, "101"), payments.toString());
        // The file gives the amount, the parties and ВидОплаты; queue, KPP and the recipient
        // bank's name and account are filled in by the import.
        assertEquals("200.50", second.get("AMOUNT").getAsString());
        assertEquals("ООО Ромашка", second.get("PAYER_NAME").getAsString());
        assertEquals("5", second.get("QUEUE").getAsString(), "the queue defaults to 5");
        assertEquals("01", second.get("TYPE_OPER").getAsString());
        assertEquals("770101001", second.get("KPP").getAsString(), "the payer's KPP comes from the client");
        assertEquals("Оплата по счету 102", second.get("PAYMENT_DETAILS").getAsString());
        assertEquals(ImportClient.BANK, second.get("RCPT_BANK_NAME").getAsString(), "the bank is found by its BIC");
        assertEquals("30101810400000000001", second.get("RCPT_BANK_ACC").getAsString());
        // The PDF print is read as text to see the imported ВидОплаты printed.
        String print = com.melrinia.sinker.export.ExportTestClient.pdfText("doc/payment", second.get("ID").getAsLong());
        assertTrue(print.contains("Вид оплаты: 01"), "the print shows the imported ВидОплаты: " + print);

        JsonObject request = ImportClient.byNumber(ImportClient.docList("doc/payment_request"), "103");
        // RCPT_NAME and RCPT_INN come from the client, since the section gave neither.
        assertEquals("ООО Ромашка", request.get("RCPT_NAME").getAsString(), "the recipient is the client");
        assertEquals("7701234567", request.get("RCPT_INN").getAsString());
        assertEquals("Требование по договору 5", request.get("PAYMENT_REQUEST_DETAILS").getAsString());
        // TERM_ACCEPT is the section's СрокАкцепта.
        assertEquals("5", request.get("TERM_ACCEPT").getAsString());
        print = com.melrinia.sinker.export.ExportTestClient.pdfText("doc/payment_request", request.get("ID").getAsLong());
        assertTrue(print.contains("Требование по договору 5"), "the request prints its purpose: " + print);

        // a file in DOS encoding says so in its header, in that encoding
        importFile("1C", null, "dos.txt", ("1CClientBankExchange\nКодировка=DOS\n" + payment1C("104", "40.00") + "КонецФайла\n")
                .replace("\n", "\r\n").getBytes(Charset.forName("Cp866")));
        // The DOS file was written in Cp866 with CRLF line ends, so the Cyrillic recipient name
        // reading back intact shows the header's encoding was applied.
        JsonObject dos = ImportClient.byNumber(ImportClient.docList("doc/payment"), "104");
        assertNotNull(dos, "the payment of the DOS file");
        assertEquals("ООО Лютик", dos.get("RCPT_NAME").getAsString());
    }

    @Test
    void csvAndDbfRowsArePayments() throws Exception {
        ImportClient.mount();
        // Columns are named by the header row. Row 201 has the amount "1 100,25" and a quoted
        // purpose that contains the separator and is followed by a space; row 203 shows that the
        // next row is still read.
        importFile("CSV", "doc/payment", "pay.csv", cp1251("NUM_DOC;DATE_DOC;AMOUNT;PAYER_ACC;PAYER_BIC;RCPT_ACC;RCPT_BIC;RCPT_NAME;RCPT_INN;DETAILS\n"
                + "201;11.12.2026;1 100,25;" + ImportClient.ACCOUNT + ";044599001;40702810500000000002;044599001;ООО Лютик;7702345678;\"Оплата; аванс\" \n"
                + "203;11.12.2026;10,00;" + ImportClient.ACCOUNT + ";044599001;40702810500000000002;044599001;ООО Лютик;7702345678;Оплата\n"));
        // One DBF record: NUM_DOC is char 6, DATE_DOC is a date of 8 as YYYYMMDD, AMOUNT is
        // numeric 12 and the rest are char. Unlike the CSV there is no RCPT_INN column.
        importFile("DBF", "doc/payment", "pay.dbf", dbf(new String[]{"NUM_DOC", "DATE_DOC", "AMOUNT", "PAYER_ACC", "PAYER_BIC", "RCPT_ACC", "RCPT_BIC", "RCPT_NAME", "DETAILS"},
                "CDNCCCCCC", new int[]{6, 8, 12, 20, 9, 20, 9, 30, 40},
                new String[]{"202", "20261212", "75.5", ImportClient.ACCOUNT, "044599001", "40702810500000000002", "044599001", "ООО Лютик", "Оплата товара"}));

        JsonArray payments = ImportClient.docList("doc/payment");
        JsonObject csv = ImportClient.byNumber(payments, "201");
        assertEquals("1100.25", csv.get("AMOUNT").getAsString(), "a decimal comma and digit groups are read");
        assertEquals("Оплата; аванс", csv.get("PAYMENT_DETAILS").getAsString());
        assertEquals("ООО Ромашка", csv.get("PAYER_NAME").getAsString());
        assertEquals("10.00", ImportClient.byNumber(payments, "203").get("AMOUNT").getAsString(), "a space after the quoted last value ends its row");
        JsonObject dbf = ImportClient.byNumber(payments, "202");
        // The D value 20261212 reads back as 12.12.2026, and the N value 75.5 as 75.50.
        assertEquals("12.12.2026", dbf.get("DATE_DOC").getAsString());
        assertEquals("75.50", dbf.get("AMOUNT").getAsString());
        assertEquals("ООО Лютик", dbf.get("RCPT_NAME").getAsString(), "DBF text is read in Cp866");
    }

    /** The recipient is a branch of the bank (bank_branches) that came with the sync of a client registered with the bank stand-in. */
    @Test
    void ibank2LetterKeepsItsAttachment() throws Exception {
        TestServer.installFirmware();
        String[] login = RemoteIT.login("ООО Письмо", "192", "Письмов", "Петр");
        // This client is logged in and synced inside try, and its session is closed in finally
        // even when the import fails.
        try {
            RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
            // IBANK2 layout: a Content-Type line, a blank line, then KEY=VALUE lines.
            // ATTACHMENTS.0 names the second uploaded file by its relative path, which upload
            // writes under att/.
            importFile("IBANK2", null, "letter.txt", cp1251("Content-Type=doc/letter\n\nDATE_DOC=10.12.2026\nNUM_DOC=301\nRECIPIENT="
                    + "Банк (стенд)\nSUBJ_LETTER=Сверка\nLETTER_BODY=Прошу провести сверку\nATTACHMENTS.0=att/act.txt\n"),
                    "att/act.txt", "акт сверки".getBytes(StandardCharsets.UTF_8));
        } finally {
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        JsonObject letter = ImportClient.byNumber(ImportClient.docList("doc/letter"), "301");
        assertEquals("Сверка", letter.get("SUBJ_LETTER").getAsString());
        // The attachment count is read from ATT_CNT, or from A when ATT_CNT is absent.
        assertEquals("1", letter.get("ATT_CNT") == null ? letter.get("A").getAsString() : letter.get("ATT_CNT").getAsString());
        // IMPORTANCE and FORMAT are not in the file, so these are the values the import sets
        // itself.
        assertEquals("1", letter.get("IMPORTANCE").getAsString());
        assertEquals("0", letter.get("FORMAT").getAsString());
    }

    @Test
    void budgetFileAndSalaryRegistry() throws Exception {
        ImportClient.mount();
        // The indexed keys BUDGET_EXPENSE.0.* form row 0 of the list's expense rows.
        importFile("IBANK2", null, "budget.txt", cp1251("Content-Type=doc/budget_expense_list\n\nDATE_DOC=10.12.2026\nNUM_DOC=401\n"
                + "PAYER_ACCOUNT=" + ImportClient.ACCOUNT + "\nPAYER_BANK_BIC=044599001\nAMOUNT=500.00\n"
                + "BUDGET_EXPENSE.0.ITEM_CODE=101\nBUDGET_EXPENSE.0.AMOUNT=500.00\n"));
        JsonObject budget = ImportClient.byNumber(ImportClient.docList("doc/budget_expense_list"), "401");
        assertEquals("500.00", budget.get("AMOUNT").getAsString());
        assertEquals("044599001", budget.get("BIC").getAsString(), "the payer's BIC goes to the list's BIC");
        JsonObject load = new JsonObject();
        load.addProperty("Content-Type", "doc/budget_expense_list");
        load.addProperty("ID", budget.get("ID").getAsString());
        // DOC_LIST gives only the document's own fields, so the rows are read through LOAD_DOC by
        // Content-Type and ID; they come back under ITEMS.
        JsonObject item = ImportClient.request("LOAD_DOC", load, null).getAsJsonObject("data").getAsJsonObject("content")
                .getAsJsonArray("ITEMS").get(0).getAsJsonObject();
        assertEquals("101", item.get("ITEM_CODE").getAsString(), "the import's ITEM_ fields are the definition's: " + item);
        assertEquals("500.00", item.get("ITEM_AMOUNT").getAsString());
        // chosen as budget expense lists, a list of an account the client does not hold creates operations of that account
        JsonArray outside = importFile("IBANK2", "doc/budget_expense_list", "outside.txt", cp1251("Content-Type=doc/budget_expense_list\n\n"
                + "DATE_DOC=10.12.2026\nNUM_DOC=403\nPAYER_ACCOUNT=40702810900000000999\nPAYER_BANK_BIC=044599001\nAMOUNT=70.00\n"
                + "BUDGET_EXPENSE.0.ITEM_CODE=102\nBUDGET_EXPENSE.0.AMOUNT=70.00\n"));
        // Both the result name and the doc/transactions_create list show where number 403 went,
        // and its amount 70.00 is kept.
        assertEquals("Создание операций по счету № 403 от 10.12.2026", outside.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("70.00", ImportClient.byNumber(ImportClient.docList("doc/transactions_create"), "403").get("AMOUNT").getAsString());

        // the salary project's employees, entered in their reference book; Petrov's card is blocked
        for (String[] e : new String[][] {{"Иванов", "Иван", "40817810000000000011", "2"}, {"Петров", "Петр", "40817810000000000022", "1"}}) {
            // Each employee is saved into topic 2.salary_employees through SAVE_TOPIC, with STATUS
            // 2 for Иванов and 1 for Петров.
            JsonObject employee = new JsonObject();
            employee.addProperty("LAST_NAME", e[0]);
            employee.addProperty("FIRST_NAME", e[1]);
            employee.addProperty("ACCOUNT", e[2]);
            employee.addProperty("STATUS", e[3]);
            JsonObject tid = new JsonObject();
            tid.addProperty("TID", "2.salary_employees");
            assertEquals("object", ImportClient.request("SAVE_TOPIC", tid, employee).get("type").getAsString());
        }
        // The XML registry goes through upload and importDocuments directly, because its result is
        // expected to be PARTIALLY_IMPORTED, which importFile would reject.
        ImportClient.upload("IMPORT_UPLOAD", "1C", "registry.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<СчетаПК НомерРеестра=\"402\" "
                + "ДатаФормирования=\"2026-12-10\" ИНН=\"7701234567\" НаименованиеОрганизации=\"ООО Ромашка\" "
                + "РасчетныйСчетОрганизации=\"" + ImportClient.ACCOUNT + "\" БИК=\"044599001\"><ЗачислениеЗарплаты>"
                + "<Сотрудник Нпп=\"1\"><Фамилия>Иванов</Фамилия><Имя>Иван</Имя><ЛицевойСчет>40817810000000000011</ЛицевойСчет><Сумма>1000.00</Сумма></Сотрудник>"
                + "<Сотрудник Нпп=\"2\"><Фамилия>Петров</Фамилия><Имя>Петр</Имя><ЛицевойСчет>40817810000000000022</ЛицевойСчет><Сумма>2000.00</Сумма></Сотрудник>"
                + "</ЗачислениеЗарплаты><КонтрольныеСуммы><СуммаИтого>3000.00</СуммаИтого></КонтрольныеСуммы></СчетаПК>").getBytes(StandardCharsets.UTF_8));
        JsonObject result = ImportClient.importDocuments("DOC_TYPE", null).get(0).getAsJsonObject();
        assertEquals("PARTIALLY_IMPORTED", result.get("state").getAsString(), result.toString());
        // Петров is dropped with the blocked-employee message. The stored registry therefore
        // counts 1 employee and 1000.00, not the file's 2 and 3000.00.
        assertTrue(result.toString().contains("Петров Петр") && result.toString().contains("Сотрудник заблокирован"), result.toString());
        JsonObject registry = ImportClient.byNumber(ImportClient.docList("doc/salary_registry"), "402");
        assertEquals("1", registry.get("EMPLOYEES_QUANTITY").getAsString());
        assertEquals("1000.00", registry.get("TOTAL_SALARY").getAsString());
        // ДатаФормирования in ISO form 2026-12-10 is stored as 10.12.2026.
        assertEquals("10.12.2026", registry.get("DATE_DOC").getAsString());
        String print = com.melrinia.sinker.export.ExportTestClient.pdfText("doc/salary_registry", registry.get("ID").getAsLong());
        assertTrue(print.contains("1. Иванов Иван") && print.contains("40817810000000000011") && !print.contains("Петров"), print);
        // an IBANK2 registry names its bank by its BIC
        importFile("IBANK2", null, "registry.txt", cp1251("Content-Type=doc/salary_registry\n\nDATE_DOC=10.12.2026\nNUM_DOC=404\nBIC=" + ImportClient.BIC
                + "\nEMPLOYEES.0.LAST_NAME=Иванов\nEMPLOYEES.0.FIRST_NAME=Иван\nEMPLOYEES.0.ACCOUNT=40817810000000000011\nEMPLOYEES.0.AMOUNT=500.00\n"));
        // CLIENT_BANK_NAME must equal the branch name made when the account was registered.
        assertEquals(ImportClient.BANK, ImportClient.byNumber(ImportClient.docList("doc/salary_registry"), "404").get("CLIENT_BANK_NAME").getAsString());
    }

    @Test
    void currencyPurchaseSaleAndFsaleGetTheClientAndCommission() throws Exception {
        ImportClient.mount();
        // Three documents in one IBANK2 file, separated by blank lines: a purchase with a RUB
        // commission, a sale with SUM_KIND 7, and an fsale with a commission sum but no commission
        // currency.
        importFile("IBANK2", null, "currency.txt", cp1251("Content-Type=doc/currency_purchase\n\nDATE_DOC=10.12.2026\nNUM_DOC=601\n"
                + "PURCHASE_CURRENCY=USD\nPURCHASE_SUM=100.00\nCOMMISSION_CURRENCY=RUB\nCOMMISSION_SUM=10.00\n\n"
                + "Content-Type=doc/currency_sale\n\nDATE_DOC=10.12.2026\nNUM_DOC=602\nSALE_CURRENCY=USD\nSALE_SUM=50.00\nSUM_KIND=7\n\n"
                + "Content-Type=doc/currency_fsale\n\nDATE_DOC=10.12.2026\nNUM_DOC=603\nSALE_SUM=20.00\nCOMMISSION_SUM=1.00\nCOMMISSION_KIND=1\n"));
        JsonObject purchase = ImportClient.byNumber(ImportClient.docList("doc/currency_purchase"), "601");
        // The commission currency RUB leads to the client's ACCOUNT.
        assertEquals(ImportClient.ACCOUNT, purchase.get("COMMISSION_ACCOUNT").getAsString(), "the commission account is found by its currency");
        assertEquals("10.00", purchase.get("COMMISSION_SUM").getAsString());
        // SUM_KIND is not in the purchase section, and it reads back as 0.
        assertEquals("0", purchase.get("SUM_KIND").getAsString());
        // None of the three documents sets CLN_INN; it comes from the client.
        assertEquals("7701234567", purchase.get("CLN_INN").getAsString());
        JsonObject sale = ImportClient.byNumber(ImportClient.docList("doc/currency_sale"), "602");
        assertEquals("0", sale.get("SUM_KIND").getAsString(), "an unknown sum kind becomes 0");
        JsonObject fsale = ImportClient.byNumber(ImportClient.docList("doc/currency_fsale"), "603");
        assertEquals("7701234567", fsale.get("CLN_INN").getAsString());
        // The fsale's COMMISSION_SUM of 1.00 comes back as JSON null.
        assertTrue(fsale.get("COMMISSION_SUM").isJsonNull(), "without a commission account the commission is dropped");
    }

    /** A rate kind the bank's rate_kind book marks special: the rate is the bank's cross rate of the client's branch. */
    @Test
    void currencyPurchaseOfASpecialRateKindTakesTheBanksRate() throws Exception {
        TestServer.installFirmware();
        String[] login = RemoteIT.login("ООО Спецкурс", "197", "Курсов", "Петр");
        try {
            // A USD/RUB cross rate of 95.10 and a rate kind SPEC marked special for
            // doc/currency_purchase are put on the bank side before the sync.
            BankServerFixture.command("add-cross-rate", "USD", "RUB", "12.12.2026", "95.10");
            BankServerFixture.addRef("rate_kind", "rate_kind", "SPEC", "doc_type", "doc/currency_purchase", "special_rate", "1");
            BankServerFixture.sync();
            importFile("IBANK2", null, "buy.txt", cp1251("Content-Type=doc/currency_purchase\n\nDATE_DOC=12.12.2026\nNUM_DOC=604\n"
                    + "PURCHASE_CURRENCY=USD\nPURCHASE_SUM=100.00\nPURCHASE_RATE_KIND=SPEC\n"));
        } finally {
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        JsonObject purchase = ImportClient.byNumber(ImportClient.docList("doc/currency_purchase"), "604");
        assertEquals("95.10", purchase.get("PURCHASE_RATE").getAsString());
        // The file gives no rate. PURCHASE_RATE is the bank's 95.10, and SALE_SUM = 100.00 × 95.10
        // = 9510.00.
        assertEquals("9510.00", purchase.get("SALE_SUM").getAsString());
    }

    @Test
    void currencyPaymentFindsBanksAndCountriesInReferences() throws Exception {
        TestServer.installFirmware();
        String[] login = RemoteIT.login("ООО Валюта", "193", "Валютов", "Виктор");
        try {
            // the bank's SWIFT reference book, and Germany in its book of countries
            BankServerFixture.addRef("swift", "bic", "DEUTDEFFXXX", "name", "DEUTSCHE BANK AG", "country_code", "276");
            BankServerFixture.addRef("country", "code", "276", "name", "Германия", "name_latin", "GERMANY");
            RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
            // CLN_BNK_BIC is a SWIFT code. CLN_ACCOUNT, like the INN checked below, ends in the
            // registration number 193.
            importFile("IBANK2", null, "cur.txt", cp1251("Content-Type=doc/currency_payment\n\nDATE_DOC=10.12.2026\nNUM_DOC=701\n"
                    + "AMOUNT=150.00\nCURRENCY=USD\nCLN_ACCOUNT=40702810000000000193\nCLN_BNK_BIC=DEUTDEFFXXX\n"
                    + "RCPT_NAME=ACME GMBH\nRCPT_BNK_BIC=DEUTDEFFXXX\nPAYMENT_DETAILS=INVOICE 7\n"));
        } finally {
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        JsonObject payment = ImportClient.byNumber(ImportClient.docList("doc/currency_payment"), "701");
        assertEquals("044525225", payment.get("CLN_BNK_RUS_BIC").getAsString(), "the BIC comes from the client's account");
        assertEquals("Банк (стенд) (филиал 044525225)", payment.get("CLN_BNK_RUS_NAME").getAsString(), "the name comes from bank_branches");
        // The type is SWIFT because DEUTDEFFXXX is found in the synced swift book.
        assertEquals("SWIFT", payment.get("CLN_BNK_BIC_TYPE").getAsString());
        assertEquals("276", payment.get("RCPT_BNK_COUNTRY_CODE").getAsString(), "the country comes from the swift reference");
        // The country name is the country book's name_latin, not its Cyrillic name.
        assertEquals("GERMANY", payment.get("RCPT_BNK_COUNTRY").getAsString());
        assertEquals("7701000193", payment.get("CLN_INN").getAsString());
    }

    @Test
    void budgetOrderOfAFinancialControlCentre() throws Exception {
        TestServer.installFirmware();
        // The sub-client is registered first and its session closed at once; only its id, name and
        // account matter to the centre's order.
        String[] sub = RemoteIT.login("ООО Подведомственное", "194", "Подведов", "Петр");
        TestServer.service("/signerSession/close/" + sub[0], "");
        String[] login = RemoteIT.login("ООО ЦФК", "195", "Контролев", "Кирилл");
        try {
            // the bank's records: the centre manages the other client, its book of articles with a section and an article
            BankServerFixture.command("add-subclient", login[1], sub[1]);
            // Book 31, section 41 and code 51 point to one another by id. The import file names
            // the book only by its name and the code only by CODE 110.
            BankServerFixture.addRecords("budget_codes_ref", login[1], "[{externalId:31,NAME:'Основной'}]");
            BankServerFixture.addRecords("budget_codes_sections", login[1], "[{externalId:41,NAME:'Расходы',IS_DEFAULT:1,TYPE:0}]");
            BankServerFixture.addRecords("budget_codes", login[1], "[{externalId:51,SECTION_ID:41,REF_ID:31,CODE:'110',"
                    + "DESCRIPTION:'Оплата труда',FORCE_ACCEPT:0}]");
            BankServerFixture.sync();
            // The sub-client is named in ACCOUNTS.0 by its client name alone.
            JsonArray results = importFile("IBANK2", null, "order.txt", cp1251("Content-Type=doc/budget_order\n\nDATE_DOC=10.12.2026\n"
                    + "NUM_DOC=801\nBUDGET_NAME=Бюджет 2027\nBUDGET_CODES_REF_NAME=Основной\nBUDGET_CODES.0.CODE=110\n"
                    + "ACCOUNTS.0.CLIENT_NAME=ООО Подведомственное\n"));
            assertEquals("Платежное поручение в бюджет № 801 от 10.12.2026", results.get(0).getAsJsonObject().get("name").getAsString());
        } finally {
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        JsonObject order = ImportClient.byNumber(ImportClient.docList("doc/budget_order"), "801");
        // The names resolve to the bank's ids: book 31 on the order, and code 51 with its
        // description in the BUDGET_CODES rows read through LOAD_DOC.
        assertEquals("31", order.get("BUDGET_CODES_REF_ID").getAsString());
        JsonObject load = new JsonObject();
        load.addProperty("Content-Type", "doc/budget_order");
        load.addProperty("ID", order.get("ID").getAsString());
        JsonObject content = ImportClient.request("LOAD_DOC", load, null).getAsJsonObject("data").getAsJsonObject("content");
        JsonObject code = content.getAsJsonArray("BUDGET_CODES").get(0).getAsJsonObject();
        assertEquals("51", code.get("BUDGET_CODE_ID").getAsString(), code.toString());
        assertEquals("Оплата труда", code.get("DESCRIPTION").getAsString());
        JsonObject account = content.getAsJsonArray("ACCOUNTS").get(0).getAsJsonObject();
        // The account row gets the sub-client's id, its account ending in its number 194, and its
        // branch's name.
        assertEquals(sub[1], account.get("CLIENT_ID").getAsString(), account.toString());
        assertEquals("40702810000000000194", account.get("ACCOUNT").getAsString(), "the sub-client's account");
        assertEquals("Банк (стенд) (филиал 044525225)", account.get("BANK_NAME").getAsString());
    }

    /** A dBase III file: fields of types C, D, N; one record, text in Cp866. */
    static byte[] dbf(String[] names, String types, int[] lengths, String[] values) {
        // The record length is one status byte plus the field lengths; for the call in
        // csvAndDbfRowsArePayments that is 1 + 154 = 155.
        int recordLength = 1;
        for (int length : lengths) {
            recordLength += length;
        }
        // The header is 32 bytes, plus 32 per field, plus one terminator: 32 + 9 × 32 + 1 = 321
        // for nine fields.
        ByteBuffer header = ByteBuffer.allocate(32 + 32 * names.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, as dBase stores it: four leading bytes, then the record count 1, the
        // header length and the record length.
        header.put((byte) 3).put((byte) 126).put((byte) 12).put((byte) 10).putInt(1).putShort((short) header.capacity()).putShort((short) recordLength);
        for (int i = 0; i < names.length; i++) {
            byte[] field = new byte[32];
            // The ASCII name goes into the start of its zero-filled 32-byte descriptor. The type
            // is at byte 11, the length at 16 and the decimals at 17, set to 2 for N and 0
            // otherwise.
            System.arraycopy(names[i].getBytes(StandardCharsets.US_ASCII), 0, field, 0, names[i].length());
            field[11] = (byte) types.charAt(i);
            field[16] = (byte) lengths[i];
            field[17] = (byte) (types.charAt(i) == 'N' ? 2 : 0);
            // Descriptor i is placed at 32 + 32·i, right after the file header.
            header.position(32 + 32 * i);
            header.put(field);
        }
        // The header's last byte, 0x0D, ends the descriptor list.
        header.put(header.capacity() - 1, (byte) 0x0D);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        // A space opens the record as its status byte, counted in recordLength, and marks the
        // record as not deleted.
        out.write(' ');
        for (int i = 0; i < names.length; i++) {
            // N values are right-aligned and the others left-aligned, padded with spaces to the
            // field length; "202" in width 6 becomes "202   ". Text is written in Cp866.
            String value = types.charAt(i) == 'N' ? String.format("%" + lengths[i] + "s", values[i]) : String.format("%-" + lengths[i] + "s", values[i]);
            out.writeBytes(value.getBytes(Charset.forName("Cp866")));
        }
        // 0x1A ends the file after its single record.
        out.write(0x1A);
        return out.toByteArray();
    }
}
