/*
 * Adds attachment rows to bank data only when the document has attachments, one map per attachment
 * holding its id and name.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Помещает в bank-data список вложений документа (ATTACHMENTS: строки ID, NAME) для форм с
 * разделом вложений.
 */
public class AttachmentsContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        List<InfAttach> attachments = document.getAttachments();
        // False for null or empty lists; prepareContent reads the list without a null check, so it
        // relies on this test running first.
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (InfAttach attach : document.getAttachments()) {
            Map<String, Object> row = new HashMap<>();
            // The long id is autoboxed into the row map.
            row.put("ID", attach.getId());
            row.put("NAME", attach.getName());
            rows.add(row);
        }
        // Overwrites any ATTACHMENTS value already in the content.
        content.put("ATTACHMENTS", rows);
    }
}
