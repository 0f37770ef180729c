/*
 * Prints documents from the client database that ExportTestClient mounts: the /document export in
 * HTML, PDF and XLSX, the EXPORT_DOC handler in RTF, and the text of many document forms read back
 * through pdfText. A payment saved in setup under docId serves several tests. The others save
 * their own documents through save, which fails the test unless SAVE_DOC answers an object, and
 * returns its id. Each output is checked by a mark of its format: the PDF header, the workbook
 * entry of the XLSX zip, or the RTF opening.
 */
package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /export/document and EXPORT_DOC: a payment order printed from the client's database. */
class DocumentExportIT {

    private static long docId;

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount();
        // Saved once before any test; number 17 and amount 1234.56 reappear in the file name and
        // in the printed amount.
        docId = ExportTestClient.savePayment("17", "1234.56");
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    /**
     * Every entry is typed doc/payment, and the list is immutable, so callers copy it before
     * adding to it.
     */
    private static List<Map<String, Object>> request(long id) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("id", id);
        rq.put("docType", "doc/payment");
        return Collections.singletonList(rq);
    }

    @Test
    void paymentOrderInHtmlPdfAndXlsx() throws Exception {
        JsonObject html = ExportTestClient.export("/document", "HTML", request(docId));
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // The amount prints with a space between thousands, so 1234.56 appears as 1 234.56.
        assertTrue(page.contains("1 234.56") && page.contains("ООО Лютик"), page);

        JsonObject pdf = ExportTestClient.export("/document", "PDF", request(docId));
        assertEquals("Платежное поручение N 17 от 15.01.2024.pdf", pdf.get("fileName").getAsString());
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        // Only the first five bytes are decoded, one char per byte in ISO-8859-1, to compare them
        // with the PDF signature; a file shorter than five bytes throws.
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

        JsonObject xlsx = ExportTestClient.export("/document", "XLSX", request(docId));
        byte[] book = ExportTestClient.fetch(xlsx.get("filePath").getAsString());
        // An XLSX file is a zip archive, so its workbook part proves the format.
        assertTrue(ExportTestClient.zipEntries(book).contains("xl/workbook.xml"));
    }

    @Test
    void paymentRequestWithAPaymentOrderInOnePdf() throws Exception {
        long request = ExportTestClient.save("doc/payment_request", "18", "99.10");
        // Copied into an ArrayList because request returns an immutable single-entry list.
        java.util.List<Map<String, Object>> both = new java.util.ArrayList<>(request(docId));
        both.addAll(request(request));
        JsonObject pdf = ExportTestClient.export("/document", "PDF", both);
        assertEquals(200, pdf.get("status").getAsInt(), pdf.toString());
        // With two documents, the file takes the list name instead of one document's number and
        // date.
        assertEquals("Список документов.pdf", pdf.get("fileName").getAsString());
        JsonObject html = ExportTestClient.export("/document", "HTML", both);
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // In HTML the two documents are separated by a pageBreak mark.
        assertTrue(page.contains("Оплата по договору 7") && page.contains("99") && page.contains("pageBreak"), page);
    }

    /** A letter and a salary registry print in their own forms; the PDF text shows what was saved. */
    @Test
    void letterAndSalaryRegistryForms() throws Exception {
        Map<String, Object> letter = new HashMap<>();
        letter.put("DATE_DOC", "16.01.2024");
        letter.put("NUM_DOC", "56");
        letter.put("SUBJ_LETTER", "Сверка остатков");
        letter.put("LETTER_BODY", "Прошу прислать акт сверки");
        letter.put("CLN_ACCOUNT", ExportTestClient.ACC1);
        letter.put("RECIPIENT", "Банк (стенд)");
        letter.put("MAILBOX_ID", "501");
        long letterId = save("doc/letter", letter);
        Map<String, Object> registry = new HashMap<>();
        registry.put("DATE_DOC", "17.01.2024");
        registry.put("NUM_DOC", "57");
        registry.put("CLIENT_NAME", "ООО Ромашка");
        registry.put("ACCOUNT", ExportTestClient.ACC1);
        registry.put("EMPLOYEES_QUANTITY", "1");
        registry.put("TOTAL_SALARY", "45000.00");
        long registryId = save("doc/salary_registry", registry);

        String letterText = ExportTestClient.pdfText("doc/letter", letterId);
        // Each saved field must appear in the PDF text: the number and date in the title, the
        // subject, the body, the account and the recipient line.
        assertTrue(letterText.contains("ПИСЬМО № 56 от 16.01.2024") && letterText.contains("Сверка остатков")
                && letterText.contains("Прошу прислать акт сверки") && letterText.contains(ExportTestClient.ACC1)
                && letterText.contains("Получатель: Банк (стенд); Банк (стенд); Кредитный отдел"), letterText); // the bank's mailbox (ExportTestClient)
        // its employees print as imported (ImportDocumentsIT)
        String registryText = ExportTestClient.pdfText("doc/salary_registry", registryId);
        // Only 45 of the total is matched, which leaves its printed grouping unchecked.
        assertTrue(registryText.contains("ЗАРПЛАТНАЯ ВЕДОМОСТЬ № 57 от 17.01.2024")
                && registryText.contains("Организация: ООО Ромашка, сч. № " + ExportTestClient.ACC1)
                && registryText.contains("Сотрудников: 1") && registryText.contains("45"), registryText);
    }

    /** The currency documents print in their own forms. */
    @Test
    void currencyDocumentForms() throws Exception {
        // Each row gives the document type, the field that holds its amount, and the title its
        // form prints.
        String[][] docs = {{"doc/currency_payment", "AMOUNT", "ПОРУЧЕНИЕ НА ПЕРЕВОД ИНОСТРАННОЙ ВАЛЮТЫ"},
                {"doc/currency_purchase", "PURCHASE_SUM", "ПОРУЧЕНИЕ НА ПОКУПКУ ИНОСТРАННОЙ ВАЛЮТЫ"},
                {"doc/currency_sale", "SALE_SUM", "ПОРУЧЕНИЕ НА ПРОДАЖУ ИНОСТРАННОЙ ВАЛЮТЫ"},
                {"doc/currency_fsale", "SALE_SUM", "РАСПОРЯЖЕНИЕ ОБ ОБЯЗАТЕЛЬНОЙ ПРОДАЖЕ ВАЛЮТЫ"}};
        for (String[] d : docs) {
            // The shared fields plus the type's own amount field; every form must show 1500.00 as
            // 1 500.00.
            Map<String, Object> doc = new HashMap<>(Map.of("DATE_DOC", "18.01.2024", "NUM_DOC", "61", "CLN_NAME", "ООО Ромашка", d[1], "1500.00"));
            String text = ExportTestClient.pdfText(d[0], save(d[0], doc));
            assertTrue(text.contains(d[2]) && text.contains("№ 61 от") && text.contains("18.01.2024") && text.contains("ООО Ромашка")
                    && text.contains("1 500.00"), text);
        }
    }

    /** The currency control, budget expense and order, and acceptance documents print in their own forms, a list field's rows too. */
    @Test
    void otherDocumentForms() throws Exception {
        // Each row gives a type suffix, fields of its own and a text its form must print. List
        // fields hold row maps, printed either as numbers joined with a slash or as numbered lines
        // such as 1. 01.02 300.
        Object[][] docs = {{"bargain_passport_closing", Map.of("PINFO", List.of(Map.of("PASSPORT_NUM1", "24010001", "PASSPORT_NUM2", "1481"))), "24010001/1481"},
                {"bargain_passport_contract", Map.of("BP_1", "24010002"), "24010002"}, {"bargain_passport_renewal", Map.of("INFO", List.of(Map.of("BP_1", "24010003"))), "24010003"},
                {"budget_expense_list", Map.of("ITEMS", List.of(Map.of("ITEM_CODE", "01.02", "ITEM_AMOUNT", "300.00"))), "1. 01.02 300"},
                {"budget_order", Map.of("ACCOUNTS", List.of(Map.of("CLIENT_NAME", "ООО Филиал", "ACCOUNT", "40702810000000000722"))), "1. ООО Филиал 40702810000000000722"},
                {"currency_transit_notify", Map.of("UNC", "24010004/1481"), "24010004/1481"}, {"incoming_payment_request", Map.of("AMOUNT", "1500.00"), "1 500.00"},
                {"inquiry", Map.of("LIST", List.of(Map.of("UNC", "24010005/1481"))), "24010005/1481"},
                {"inquiry_voucher_docs", Map.of("LIST", List.of(Map.of("UNC", "24010006/1481"))), "24010006/1481"},
                {"refuse_accept", Map.of("PAYMENT_REQUEST_NUM", "77", "PAYMENT_REQUEST_DATE", "18.01.2024", "REASON", "Не заказывали"), "Платежное требование № 77 от 18.01.2024"}};
        for (Object[] d : docs) {
            Map<String, Object> doc = new HashMap<>(Map.of("DATE_DOC", "19.01.2024", "NUM_DOC", "62"));
            // Copied into a HashMap because a Map.of map cannot take putAll; the type's own fields
            // are added over the shared number and date.
            doc.putAll((Map<String, Object>) d[1]);
            String text = ExportTestClient.pdfText("doc/" + d[0], save("doc/" + d[0], doc));
            assertTrue(text.contains("№ 62") && text.contains("19.01.2024") && text.contains((String) d[2]), d[0] + ": " + text);
        }
    }

    /** An enclosure the bank sent with the statement, under the id the stand-in gave it, prints. */
    @Test
    void statementEnclosureForm() throws Exception {
        JsonObject listed = ExportTestClient.doRequest("DOC_LIST", Collections.singletonMap("DT", "doc/enclosure"), null);
        // The first listed enclosure is taken, and an empty list throws IndexOutOfBoundsException,
        // so at least one enclosure must exist in the client database.
        long id = listed.getAsJsonObject("data").getAsJsonArray("content").get(0).getAsJsonObject().get("ID").getAsLong();
        String text = ExportTestClient.pdfText("doc/enclosure", id);
        // No field may print as the word null.
        assertTrue(text.contains("ПРИЛОЖЕНИЕ К ВЫПИСКЕ ПО СЧЕТУ № " + ExportTestClient.ACC1) && text.contains("15.01.2024")
                && !text.contains("null"), text);
    }

    private static long save(String type, Map<String, Object> content) throws Exception {
        // The document type travels in the Content-Type parameter, and the fields go as the
        // request body.
        JsonObject r = ExportTestClient.doRequest("SAVE_DOC", Collections.singletonMap("Content-Type", type), content);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        return r.get("data").getAsLong();
    }

    @Test
    void exportDocHandlerKey() throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("exportType", "RTF");
        // requestData is a JSON string whose exportData array holds the same id and docType
        // entries that the /document calls send.
        param.put("requestData", "{\"exportData\":[{\"id\":" + docId + ",\"docType\":\"doc/payment\"}]}");
        JsonObject r = ExportTestClient.doRequest("EXPORT_DOC", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        String rtf = new String(ExportTestClient.fetch(r.getAsJsonObject("data").get("filePath").getAsString()), StandardCharsets.ISO_8859_1);
        // RTF files begin with {\rtf, and ISO-8859-1 keeps every byte as one char.
        assertTrue(rtf.startsWith("{\\rtf"), rtf);
    }

    @Test
    void unknownDocumentOrExportTypeGetsTheCodesError() throws Exception {
        // An id with no document behind it yields status 400 and the export error text.
        JsonObject missing = ExportTestClient.export("/document", "PDF", request(987654321L));
        assertEquals(400, missing.get("status").getAsInt());
        assertTrue(missing.toString().contains("Ошибка при экспорте документа"), missing.toString());

        // WORD is not an export type, and only a status of 400 or more is required.
        JsonObject badType = ExportTestClient.export("/document", "WORD", request(docId));
        assertTrue(badType.get("status").getAsInt() >= 400, badType.toString());
    }
}
