/*
 * Turns a stored document into the data map used to fill print forms. The preparer engines are
 * built once, when the class loads, from the jasper_preparers resource, with each entry
 * registering an ID together with its user and bank preparer lists. prepareContent then wraps the
 * document with the metadata for its type and lets those shared engines fill it.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.document.PreparerEngines;
import com.melrinia.ibank.print.document.PreparerEnginesBuilder;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;

import java.util.Map;

public class DocumentContentHelper {

    /**
     * Built by init() during class initialisation and shared by every call to prepareContent.
     */
    private static final PreparerEngines ENGINES = init();

    private DocumentContentHelper() {
    }

    private static PreparerEngines init() {
        LogService logService = new LogService();
        PreparerEnginesBuilder builder = new PreparerEnginesBuilder(logService);
        try {
            Map resDoc = Handler.getResource("sys_res", "ref/jasper_preparers");
            // If the resource is missing, or reading it throws (the error is only logged), build()
            // still runs with whatever was appended so far, possibly nothing.
            if (resDoc != null) {
                Map doc = (Map) resDoc.get("jasper_preparers");
                // Each value is a map holding the ID, USER-PREPARERS and BANK-PREPARERS strings
                // for one document type.
                for (Object pair : doc.values().toArray()) {
                    Map preparers = (Map) pair;
                    builder.append((String) preparers.get("ID"), (String) preparers.get("USER-PREPARERS"), (String) preparers.get("BANK-PREPARERS"));
                }
            }
        } catch (Exception ex) {
            Handler.writeLog("Ошибка при инициализации списка классов для подготовки документа к печати", ex);
        }
        return builder.build();
    }

    static PreparerData prepareContent(IExportService exportService, PersistentDocument persistentDocument) throws Exception {
        final String docType = persistentDocument.getType();
        // The content metadata is looked up by the document's type string, so the type decides
        // which fields the wrapped document exposes.
        final ContentMeta docMeta = ContentConverter.getDocDef(docType);

        final InfExportDocumentImpl document = new InfExportDocumentImpl(docMeta, persistentDocument);

        return ENGINES.fillDocument(exportService, document);
    }

}
