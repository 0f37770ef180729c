/*
 * Fills fields common to every bank-side print: the reject reason, client and bank comments, and
 * the document id as a string. It always reports that it applies and heads the standard bank-data
 * chain.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.util.Map;

public class BaseContentPreparer implements IBankDataContentPreparer {
    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument doc) {
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) {
        final InfStatus docStatus = doc.getStateCode();

        // Для отвергнутого документа добавляем причину отказа
        if (InfStatus.ST_REJECTED == docStatus || InfStatus.ST_DELETED_AFTER_REJECT == docStatus) {
            InfHistory history = doc.getHistory();
            InfHistoryRecord stateChangeRec = history.getStateChangeRecord(InfStatus.ST_REJECTED);
            resultValues.put("DOCUMENT_REJECT_REASON", stateChangeRec.getDescription());
        }

        String ssc = doc.getClientComment();

        // Комментарий клиента
        if (!Util.isEmpty(ssc)) {
            resultValues.put("CLIENT_COMMENTS", ssc);
        }

        ssc = doc.getComment();

        // Комментарий банка
        if (!Util.isEmpty(ssc)) {
            resultValues.put("BANK_COMMENTS", ssc);
        }

        // Идентификатор документа
        Long id = doc.getId();
        // A document without an id gets no DOC_ID key.
        if (id != null) {
            resultValues.put("DOC_ID", id.toString());
        }
    }
}
