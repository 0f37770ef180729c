/*
 * Saves one import document into the client database together with its attachment files.
 * importDocument copies the document's fields without the attachment keys, converts them to typed
 * content and calls saveDocument. It then stores each named attachment, read from the session
 * flow's upload folder, under the new document id. create returns LetterDocumentImporter for
 * "doc/letter" and this class for every other type. Subclasses can override saveDocument, which
 * also receives the original import document.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

/**
 * Сохраняет подготовленный документ импорта в клиентскую базу вместе с его вложениями.
 */
public class BaseDocumentImporter {

    protected final ImportSession session;
    protected final DocumentContentPrepareHelper prepareHelper;

    protected BaseDocumentImporter(ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        this.session = session;
        this.prepareHelper = prepareHelper;
    }

    /**
     * Для писем создается {@link LetterDocumentImporter}, для остальных типов - базовый.
     */
    public static BaseDocumentImporter create(String docType, ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        if ("doc/letter".equals(docType)) {
            return new LetterDocumentImporter(session, prepareHelper);
        }
        return new BaseDocumentImporter(session, prepareHelper);
    }

    /**
     * @return идентификатор сохраненного документа
     */
    public long importDocument(ImportDocument document) throws Exception {
        // Attachment names are taken from the original document, which is never modified; only the
        // copy below is stripped.
        Set<String> attachments = document.getAttachments();
        ImportDocument content = new ImportDocument(document.getDocType());
        content.putAll(document);
        // Attachment entries are dropped so that only content fields reach ContentConverter.
        content.keySet().removeIf(key -> key.startsWith(ImportDocument.ATTACHMENTS_PREFIX));
        TypedContent typedContent = ContentConverter.toTypedContent(document.getDocType(), content);
        long documentId = saveDocument(typedContent, document, ContentType.DOCUMENT);
        // Attachments come after the document because they need its id; if one fails, the
        // exception propagates and the document already created stays.
        saveAttachments(documentId, attachments);
        return documentId;
    }

    /**
     * The base version ignores impDocument and contentType only selects how DocumentHandler stores
     * the content; impDocument is passed so overrides can read the raw fields.
     */
    protected long saveDocument(TypedContent documentContent, ImportDocument impDocument, ContentType contentType)
            throws Exception {
        return DocumentHandler.createDocument(prepareHelper.getClientDao(), documentContent, contentType);
    }

    /**
     * Вложения ищутся среди загруженных файлов по имени с прямыми косыми чертами.
     */
    private void saveAttachments(long documentId, Set<String> attachments) throws Exception {
        // Keys are uploaded names, which may use backslashes; values are names of the temporary
        // files in the flow folder.
        Map<String, String> uploaded = session.getFlow().getAttachmentNamesMap();
        for (String name : attachments) {
            String tempName = null;
            // Every entry is scanned and the last match wins. Example: the name "docs/scan.pdf"
            // matches the uploaded key "docs\\scan.pdf" once backslashes are turned into slashes.
            for (Map.Entry<String, String> entry : uploaded.entrySet()) {
                if (entry.getKey().replace("\\", "/").equals(name)) {
                    tempName = entry.getValue();
                }
            }
            // A listed attachment with no uploaded file stops the import of this document with
            // ImportCoreException.
            if (tempName == null) {
                throw new ImportCoreException("Не загружен файл вложения " + name);
            }
            byte[] data = Files.readAllBytes(new File(session.getFlow().getFolder(), tempName).toPath());
            // Keeps the part after the last slash: "docs/scan.pdf" gives "scan.pdf". A name with
            // no slash is kept whole, because lastIndexOf returns -1 and substring starts at 0.
            String fileName = name.substring(name.lastIndexOf('/') + 1);
            Attachment attach = new Attachment();
            attach.type = "doc/attach";
            attach.data = data;
            // The size passed is the number of bytes actually read from the temporary file.
            DocumentHandler.saveAttach(prepareHelper.getClientDao(), documentId, attach, fileName, (long) data.length, true);
        }
    }
}
