/*
 * Imports letter documents and rejects any letter whose RECIPIENT names no bank branch found by
 * the iBank DAO. The recipient is checked before the base importer is asked to save. After saving,
 * the document is reloaded through the client DAO and marked with the recipient's branch id.
 */
package com.melrinia.sinker.imp.document;

import __.Ff;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

/**
 * Импортирует письма
 *
 * При импорте проверяется банк-получатель, если его нет, импорт прерывается с ошибкой
 *
 */
class LetterDocumentImporter extends BaseDocumentImporter {

    private final static String RECIPIENT = "RECIPIENT";

    LetterDocumentImporter(final ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        super(session, prepareHelper);
    }

    @Override
    protected long saveDocument(TypedContent documentContent, ImportDocument impDocument, ContentType contentType)
            throws Exception {
        try {
            // проверяем, что банк-получатель зарегистрирован, затем сохраняем письмо
            // и проставляем ему получателя

            IVelnovioDao ibankDao = prepareHelper.getIbankDao();
            // RECIPIENT holds a bank name; findBankBranchInfo returning null means no such bank is
            // registered.
            final String recipient = (String) impDocument.get(RECIPIENT);
            BankBranchInfo bankInfo = ibankDao.findBankBranchInfo(recipient);
            if (bankInfo == null) {
                throw new ImportCoreException(
                        "Банк с наименованием '" + recipient + "' не зарегистрирован в системе");
            }

            long documentId = super.saveDocument(documentContent, impDocument, contentType);

            IVelnovioDao clientDao = prepareHelper.getClientDao();
            PersistentDocument document = clientDao.loadDocumentById(documentId);
            // RCPT gets the branch id as text and RCPT_CH is set to "1"; updateOrm then persists
            // both on the reloaded document.
            document.setAttribule("RCPT", String.valueOf(bankInfo.branchId));
            document.setAttribule("RCPT_CH", "1");
            clientDao.updateOrm(document);

            return documentId;
        } catch (Ff | SinkerException e) {
            throw new ImportCoreException("Ошибка при импорте писем", e);
        }
    }
}
