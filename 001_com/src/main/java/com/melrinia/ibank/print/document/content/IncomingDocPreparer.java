/*
 * Bank-side preparer that accepts every document in isNeededToPrepare and adds one flag asking the
 * template for the payer bank's stamp.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 *  Препаратор получения документа
 */
public class IncomingDocPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) throws Exception {
        // Stored as the string "true", not a Boolean.
        content.put("IS_PAYER_BANK_STAMP", "true");
    }

}
