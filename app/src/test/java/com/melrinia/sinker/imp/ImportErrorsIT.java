/*
 * Drives the import service through ImportClient against a mounted client database and checks the
 * per-record results, a JSON array of objects with name, state and message. Each test mounts first
 * and the @AfterEach unmounts, so every test starts with no database open. An upload opens a flow
 * that importDocuments must close before another upload is accepted. The result helper finds a
 * record by its display name, so the order of the array is never relied on.
 */
package com.melrinia.sinker.imp;

import static com.melrinia.sinker.imp.ImportClient.cp1251;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The error paths of the import, a dictionary import and the one-flow-at-a-time rule. */
class ImportErrorsIT {

    /**
     * Runs after every test, including a failing one, so the next test's mount does not meet a
     * database left open.
     */
    @AfterEach
    void unmount() throws Exception {
        ImportClient.unmount();
    }

    @Test
    void brokenRecordGetsItsErrorAndTheOthersImport() throws Exception {
        ImportClient.mount();
        // One file holds three records: a valid payment, a payment whose amount is not a number,
        // and a record of an unsupported kind that carries only a number.
        ImportClient.upload("IMPORT_UPLOAD", "1C", "bad.txt", cp1251("1CClientBankExchange\n" + ImportDocumentsIT.payment1C("501", "10.00")
                + ImportDocumentsIT.payment1C("502", "десять") + "СекцияДокумент=Аккредитив\nНомер=503\nКонецДокумента\nКонецФайла\n"));
        JsonArray results = ImportClient.importDocuments("DOC_TYPE", null);
        // There is one result per record, so 3 shows the broken records are reported without
        // stopping the rest of the file.
        assertEquals(3, results.size(), results.toString());
        assertEquals("ERROR", result(results, "bad.txt: Аккредитив").get("state").getAsString());
        assertEquals("Импорт документов вида \"Аккредитив\" не поддерживается", result(results, "bad.txt: Аккредитив").get("message").getAsString());
        assertEquals("IMPORTED", result(results, "Платежное поручение № 501 от 10.12.2026 на сумму 10.00").get("state").getAsString());
        JsonObject broken = result(results, "Платежное поручение № 502 от 10.12.2026 на сумму десять");
        assertEquals("ERROR", broken.get("state").getAsString());
        assertEquals("Некорректное значение поля \"Сумма\": десять", broken.get("message").getAsString());

        // The good record reaches the payment list and the broken one does not, so an error in one
        // record does not undo the others.
        JsonArray payments = ImportClient.docList("doc/payment");
        assertNotNull(ImportClient.byNumber(payments, "501"));
        assertNull(ImportClient.byNumber(payments, "502"));

        // This upload is accepted because the import call above ended the first flow.
        ImportClient.upload("IMPORT_UPLOAD", "1C", "notes.txt", cp1251("просто текст\n"));
        // A file that is not in the expected format at all yields a single result named after the
        // file, not one per record.
        JsonObject file = ImportClient.importDocuments("DOC_TYPE", null).get(0).getAsJsonObject();
        assertEquals("notes.txt", file.get("name").getAsString());
        assertEquals("Неверный формат файла импорта 1С", file.get("message").getAsString());
    }

    /**
     * A linear search on the exact name; when it is absent it throws an AssertionError listing all
     * results, so the failure shows the full answer rather than a NullPointerException.
     */
    static JsonObject result(JsonArray results, String name) {
        for (JsonElement e : results) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " not in " + results);
    }

    @Test
    void uploadWithoutAFormatOrWhileAFlowIsOpenIsRefused() throws Exception {
        ImportClient.mount();
        JsonObject noFormat = ImportClient.upload("IMPORT_UPLOAD", "", "a.csv", cp1251("NUM_DOC\n1\n"));
        assertEquals("Отсутствует обязательный параметр: IMPORT-FORMAT", noFormat.get("data").getAsString());
        ImportClient.upload("IMPORT_UPLOAD", "CSV", "a.csv", cp1251("NUM_DOC\n1\n"));
        // The upload just before opened a flow that nothing has imported yet, so this one is
        // refused with type "error".
        JsonObject second = ImportClient.upload("IMPORT_UPLOAD", "CSV", "b.csv", cp1251("NUM_DOC\n2\n"));
        assertEquals("error", second.get("type").getAsString());
        assertTrue(second.get("data").getAsString().startsWith("Загрузка файлов импорта. Текущий процесс импорта не завершен."), second.toString());
        // Importing the pending file closes the flow, after which IMPORT_DOCUMENTS finds nothing
        // uploaded and answers with the no-files message.
        ImportClient.importDocuments("DOC_TYPE", "doc/payment");

        JsonObject noFlow = ImportClient.request("IMPORT_DOCUMENTS", new JsonObject(), null);
        assertEquals("Импорт: файлы импорта не загружены.", noFlow.get("data").getAsString());
    }

    @Test
    void dictionaryRecordsGoToTheReferenceBook() throws Exception {
        ImportClient.mount();
        // The header line names the target reference book, then a blank line separates it from the
        // fields of one record.
        ImportClient.upload("IMPORT_UPLOAD_DICT", "IBANK2", "dict.txt", cp1251("Content-Type=ref/recipients\n\nNAME=ООО Лютик\n"
                + "INN=7702345678\nBILL=40702810500000000002\nBIC=044599001\n"));
        JsonObject result = ImportClient.importDocuments("REF_NAME", "recipients").get(0).getAsJsonObject();
        assertEquals("IMPORTED", result.get("state").getAsString(), result.toString());
        assertEquals("Контрагент ООО Лютик, ИНН 7702345678", result.get("name").getAsString());

        JsonObject param = new JsonObject();
        param.addProperty("TID", "client.recipients");
        // Reading the book back proves the record was stored, not only reported as imported.
        JsonObject refs = ImportClient.request("GET_THESAURUS", param, null);
        assertTrue(refs.toString().contains("7702345678"), refs.toString());
    }
}
