/*
 * Renders one stored letter for export. export loads the document through the client DAO and fills
 * a LetterExportInfo from its content. It adds the mailbox name, and the branch name from the
 * ibank DAO, when those records are found, then lists the attachment paths. IBank2LetterExporter
 * writes the letter to the caller's stream. The returned attachment list lets the caller write the
 * attachment bodies beside the letter. Each instance is bound to one document id.
 */
package com.melrinia.sinker.export.letters;

import __.px;

import com.melrinia.ibank.export.machine.letters.IBank2LetterExporter;
import com.melrinia.ibank.export.machine.letters.LetterExportInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LetterExportEngine {

    private IVelnovioDao ibankDao;
    private IVelnovioDao clientDao;
    private long docId;

    public LetterExportEngine(IVelnovioDao ibankDao, IVelnovioDao clientDao, long docId) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
        this.docId = docId;
    }

    public List<Map<String, String>> export(String attachFilePrefix, OutputStream outputStream)
            throws SinkerException, px {
        PersistentDocument doc = this.clientDao.loadDocumentById(docId);
        TypedContent content = ContentConverter.toTypedContent(doc.getType(), doc.getContent());

        LetterExportInfo exportInfo = new LetterExportInfo(content);
        // A missing MAILBOX_ID becomes null rather than the text "null", so the lookup is skipped.
        // A non-numeric id makes Long.valueOf throw NumberFormatException.
        String mailBoxId = java.util.Objects.toString(content.get("MAILBOX_ID"), null);
        if (StringUtils.isNotEmpty(mailBoxId)) {
            ContentRef mailBox = this.clientDao.findMailBox(Long.valueOf(mailBoxId));
            if (mailBox != null) {
                exportInfo.setMailBoxName(mailBox.getStringValue("NAME"));
                // The branch id comes from the mailbox's DEPARTMENT_ID and is looked up in the
                // ibank DAO, not the client DAO.
                String branchId = mailBox.getStringValue("DEPARTMENT_ID");
                if (StringUtils.isNotEmpty(branchId)) {
                    ContentRef branch = this.ibankDao.findBranchInfo(Long.valueOf(branchId));
                    if (branch != null) {
                        exportInfo.setBranchName(branch.getStringValue("NAME"));
                    }
                }
            }
        }

        List<Map<String, String>> attachFiles = getAttachments(doc);
        if (attachFiles != null) {
            List<String> attachFileNameList = new ArrayList<>();
            for (Map<String, String> attachFile : attachFiles) {
                // Paths are built as prefix/name: prefix L1 and attachment scan.pdf give
                // L1/scan.pdf, the same path the caller uses for the attachment's archive entry.
                String dir = attachFilePrefix + "/" + attachFile.get("attachName");
                attachFileNameList.add(dir);
            }
            exportInfo.setAttachFileNameList(attachFileNameList);
        }

        // The engine never closes outputStream; the caller owns it and the archive entry currently
        // open on it.
        IBank2LetterExporter exporter = new IBank2LetterExporter(exportInfo, outputStream);
        exporter.export();

        return attachFiles;
    }

    private List<Map<String, String>> getAttachments(PersistentDocument doc) {
        // Attachments are read from attribute A as a content list, and each becomes a map of
        // attachId and attachName taken from ID and NAME. A missing or empty attribute yields null
        // rather than an empty list, which callers must check.
        String attachsContent = doc.getAttribule("A");
        if (StringUtils.isNotEmpty(attachsContent)) {
            List<Map<String, String>> attaches = new ArrayList<>();
            for (Content attachContent : ContentConverter.toContentList(attachsContent)) {
                Map<String, String> attachInfoMap = new HashMap<>();
                attachInfoMap.put("attachId", (String) attachContent.get("ID"));
                attachInfoMap.put("attachName", (String) attachContent.get("NAME"));
                attaches.add(attachInfoMap);
            }
            return attaches;
        }
        return null;
    }
}
