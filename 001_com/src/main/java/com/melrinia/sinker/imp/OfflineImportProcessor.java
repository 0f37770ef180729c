/*
 * Imports uploaded files in two modes, documents and reference-book records, both built on
 * readFile. A format-specific converter turns each file into an intermediate .bnf file in the flow
 * folder, which is then read back as ImportDocument records. Documents then go through content
 * preparation and BaseDocumentImporter, while dictionary records are trimmed, filtered and saved
 * with ReferenceItemSaver. One ImportSession and one DocumentContentPrepareHelper are shared by
 * all files of a call, and the flow's temporary folder is deleted when the call ends, even on
 * failure.
 */
package com.melrinia.sinker.imp;

import com.melrinia.imp.core.content.CharacterFilter;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.converter.bnf.BudgetDocumentConverter;
import com.melrinia.imp.core.converter.csv.CsvConverter;
import com.melrinia.imp.core.converter.dbf.DbfConverter;
import com.melrinia.imp.core.converter.format1c.Format1CConverter;
import com.melrinia.imp.core.converter.ibank2.IBank2Converter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ReferenceItemSaver;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.document.BaseDocumentImporter;
import com.melrinia.sinker.web.protocol.Content;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Импорт загруженных файлов (см. {@link ImportFlow}): каждый файл преобразуется во внутренний
 * формат, каждый документ проходит подготовку содержимого и сохраняется. Ошибка документа
 * отмечается в его результате и не прерывает импорт остальных.
 */
public class OfflineImportProcessor {

    /**
     * Document type used for CSV and DBF conversion when the client chose none.
     */
    private static final String DEFAULT_DOC_TYPE = "doc/payment";
    private static final String BUDGET_EXPENSE_LIST = "doc/budget_expense_list";

    private final IVelnovioDao ibankDao;
    private final IVelnovioDao clientDao;

    public OfflineImportProcessor(IVelnovioDao ibankDao, IVelnovioDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    /**
     * @param clientDocType        тип документа, выбранный клиентом (может быть null)
     * @param synchronizeDocuments режим синхронизации: номера и шаблон документа не заполняются
     */
    public List<ImportResult> importDocuments(ImportFlow flow, String clientDocType, boolean synchronizeDocuments) {
        // The session carries the flow, the chosen type and the mode to the converters and
        // importers of every file.
        ImportSession session = new ImportSession(flow, clientDocType, synchronizeDocuments);
        DocumentContentPrepareHelper helper = new DocumentContentPrepareHelper(session, ibankDao, clientDao);
        List<ImportResult> results = new ArrayList<>();
        try {
            // Results keep the file order: a file's conversion errors and skipped sections come
            // before its documents.
            for (Map.Entry<String, String> file : flow.getFileNamesMap().entrySet()) {
                List<ImportDocument> documents = readFile(file.getKey(), file.getValue(), session, helper, results);
                for (ImportDocument document : documents) {
                    results.add(importDocument(document, session, helper));
                }
            }
        } finally {
            // This runs in finally, so the temporary files are removed even if an unexpected
            // exception escapes.
            ImportUtils.deleteTempFolder(new File(flow.getFolder()));
        }
        return results;
    }

    /**
     * Записи справочника сохраняются в справочник, указанный в Content-Type файла IBANK2, или в
     * refName.
     */
    public List<ImportResult> importDictionaries(ImportFlow flow, String refName) {
        // refName takes the place where importDocuments passes the client document type, and
        // synchronization is off.
        ImportSession session = new ImportSession(flow, refName, false);
        DocumentContentPrepareHelper helper = new DocumentContentPrepareHelper(session, ibankDao, clientDao);
        CharacterFilter characterFilter = new CharacterFilter();
        List<ImportResult> results = new ArrayList<>();
        try {
            for (Map.Entry<String, String> file : flow.getFileNamesMap().entrySet()) {
                for (ImportDocument record : readFile(file.getKey(), file.getValue(), session, helper, results)) {
                    // A type from the file wins over refName. Both "ref/x" and "x" end up as "x"
                    // for saving and as "ref/x" on the record.
                    String ref = record.getDocType() == null ? refName : record.getDocType();
                    ref = ref.startsWith("ref/") ? ref.substring(4) : ref;
                    // имя записи в результате - по описанию справочника "ref/<имя>" (short_ref_info), как его ни назвал файл
                    record.setDocType("ref/" + ref);
                    ImportResult result = new ImportResult(makeName(helper, record, true), ImportResultState.IMPORTED, null);
                    try {
                        // Values are trimmed before the character filter runs, and null values are
                        // kept as null.
                        record.replaceAll((key, value) -> value == null ? null : value.trim());
                        characterFilter.replaceIncorrectValues(true, record);
                        Content content = new Content();
                        content.putAll(record);
                        // Each record gets its own result; a failing record is marked ERROR and
                        // the loop goes on.
                        result.setDocId(new ReferenceItemSaver().saveTopic(clientDao, ref, null, content));
                    } catch (Exception e) {
                        fail(result, e);
                    }
                    results.add(result);
                }
            }
        } finally {
            ImportUtils.deleteTempFolder(new File(flow.getFolder()));
        }
        return results;
    }

    private ImportResult importDocument(ImportDocument document, ImportSession session, DocumentContentPrepareHelper helper) {
        // The result starts as IMPORTED; preparation or import can switch it to ERROR.
        ImportResult result = new ImportResult(makeName(helper, document, false), ImportResultState.IMPORTED, null);
        try {
            helper.getContentPrepareHandler(document.getDocType()).prepareContent(document, result);
            // prepareContent may mark the result ERROR without throwing; such a document is not
            // saved and gets no id.
            if (result.getState() != ImportResultState.ERROR) {
                long id = BaseDocumentImporter.create(document.getDocType(), session, helper).importDocument(document);
                result.setDocId(String.valueOf(id));
            }
        } catch (Exception e) {
            fail(result, e);
        }
        return result;
    }

    private static void fail(ImportResult result, Exception e) {
        // Logs with the item name and keeps the exception text, or a generic text if it has none,
        // as the result message.
        Handler.writeLog("Ошибка импорта: " + result.getName(), e);
        result.setState(ImportResultState.ERROR);
        result.setMessage(e.getMessage() != null ? e.getMessage() : "Внутренняя ошибка импорта");
    }

    /**
     * Преобразует файл и читает его документы. Ошибка файла дает результат с именем файла.
     */
    @SuppressWarnings("unchecked")
    private List<ImportDocument> readFile(String originalName, String tempName, ImportSession session,
                                          DocumentContentPrepareHelper helper, List<ImportResult> results) {
        List<ImportDocument> documents = new ArrayList<>();
        File input = new File(session.getFlow().getFolder(), tempName);
        // The converter writes next to the upload, appending ".bnf" to its temp name; the reader
        // then works only on that output.
        File output = new File(session.getFlow().getFolder(), tempName + ".bnf");
        try {
            getConverter(session, input).convert(new ConverterContext(input, output, helper), session);
            try (IBankDocumentReader reader = new IBankDocumentReader(output)) {
                while (reader.hasDocument()) {
                    documents.add(reader.nextDocument());
                }
            }
            // Each section listed under Format1CConverter's skipped-sections attribute becomes its
            // own ERROR result, named "file: section".
            List<String> skipped = (List<String>) session.getAttribute(Format1CConverter.SKIPPED_SECTIONS_ATTRIBUTE);
            if (skipped != null) {
                for (String section : skipped) {
                    results.add(new ImportResult(originalName + ": " + section, ImportResultState.ERROR,
                            "Импорт документов вида \"" + section + "\" не поддерживается"));
                }
                // The list is cleared because the session, and with it this list, is shared by all
                // files; otherwise a later file would report the same sections again.
                skipped.clear();
            }
        } catch (Exception e) {
            ImportResult result = new ImportResult(originalName, ImportResultState.ERROR, null);
            fail(result, e);
            results.add(result);
        }
        return documents;
    }

    private IConverter getConverter(ImportSession session, File input) throws IOException {
        // Only the CSV and DBF converters receive this type.
        String docType = session.getClientDocType() != null ? session.getClientDocType() : DEFAULT_DOC_TYPE;
        switch (session.getImportFormat()) {
            case _1C:
                return new Format1CConverter();
            case CSV:
                return new CsvConverter(docType);
            case DBF:
                return new DbfConverter(docType);
            default:
                // Every format other than 1C, CSV and DBF is treated as IBANK2 text, and its first
                // line decides between the budget converter and the ordinary one.
                return isBudgetFile(input) ? new BudgetDocumentConverter() : new IBank2Converter();
        }
    }

    /**
     * Файл бюджетных документов начинается с секции Content-Type=doc/budget_expense_list.
     */
    private static boolean isBudgetFile(File input) throws IOException {
        // The file is read with the same encoding the document reader uses.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(input), IBankDocumentReader.ENCODING))) {
            String line;
            // Leading blank lines are skipped, and only the first non-blank line decides; an empty
            // file is not a budget file.
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    return line.trim().equals("Content-Type=" + BUDGET_EXPENSE_LIST);
                }
            }
        }
        return false;
    }

    private static String makeName(DocumentContentPrepareHelper helper, ImportDocument document, boolean reference) {
        try {
            // References and documents use different short-info builders from the helper's subject
            // source.
            return reference ? helper.getSubjectSource().makeShortRefInfo(document.getDocType(), document)
                    : helper.getSubjectSource().makeShortDocInfo(document.getDocType(), document);
        } catch (RuntimeException e) {
            // If a builder throws a runtime exception, the name falls back to number and date,
            // each "Н/Д" when absent, so results and logs always get a name.
            return "Документ N " + document.get("NUM_DOC", "Н/Д") + " от " + document.get("DATE_DOC", "Н/Д");
        }
    }
}
