/*
 * Runs the standard document operations for one document type. These cover loading, creating,
 * saving, signing and deleting documents, changing their status, and handling attachments,
 * comments, recipients, history and payment request lookup. Most methods are thin adapters: they
 * turn ids or request models into the arguments a sinker component expects, call it with the
 * stored DAO, and shape the answer into a response model. The only state is the DAO and the
 * prefixed type, both fixed at construction, so the methods are independent and need no call
 * order. changeServices is the one method with its own logic: it edits two content flags per
 * document and reports a result for each.
 */
package com.melrinia.sinker.services.impl.document;

import __.DocumentException;

import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.AllFileDownload;
import com.melrinia.sinker.DocumentCreator;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.DocumentLoader;
import com.melrinia.sinker.DocumentRecipientsLoader;
import com.melrinia.sinker.DocumentRecipientsSaver;
import com.melrinia.sinker.DocumentSaver;
import com.melrinia.sinker.DocumentSigner;
import com.melrinia.sinker.FindPaymentRequest;
import com.melrinia.sinker.HistoryLoader;
import com.melrinia.sinker.SaveDocumentComment;
import com.melrinia.sinker.SetDocumentReaded;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.StateChanger;
import com.melrinia.sinker.StateMonitor;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.model.ChangeServiceRequest;
import com.melrinia.sinker.services.impl.document.model.ChangeServiceResponse;
import com.melrinia.sinker.services.impl.document.model.ChangeStatusRequest;
import com.melrinia.sinker.services.impl.document.model.DocumentHistoryResponse;
import com.melrinia.sinker.services.impl.document.model.GetAttachResponse;
import com.melrinia.sinker.services.impl.document.model.GetBinaryAttachResponse;
import com.melrinia.sinker.services.impl.document.model.PaymentRequestFindRequest;
import com.melrinia.sinker.services.impl.document.model.PaymentRequestFindResponse;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.util.Utils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Внутренний хелпер стандартных сервисов для разных типов документов.
 */
class DocumentServiceHelper {
    /**
     * Used by every method to load and store data; getDocumentResponse also receives a second DAO
     * from its caller and passes both on.
     */
    private final IVelnovioDao clientDao;
    /**
     * Holds the 'doc/'-prefixed form set in the constructor, not the bare type, and that form is
     * what each type-aware component receives.
     */
    private final String docType;

    DocumentServiceHelper(IVelnovioDao clientDao, String docType) {
        this.clientDao = clientDao;
        // Prefixing here lets callers pass the bare type, so a type 'x' is stored as 'doc/x';
        // getAttach strips a prefix of the same four-character length from loaded attachment
        // types.
        this.docType = "doc/" + docType;
    }

    /**
     * Both the caller's context DAO and the stored clientDao go to DocumentLoader, and the id
     * stays a string here, unlike most other methods.
     */
    DocumentResponse getDocumentResponse(IVelnovioDao context, String docId) throws Exception {
        return new DocumentLoader().prepareDocumentResponse(context, clientDao, docType, docId);
    }

    GetAttachResponse getAttach(Long attachId) throws Exception {
        final TypedContent content = DocumentHandler.loadAttach(clientDao, attachId);
        final String attachType = (String) content.get("DOC_TYPE");
        final Map<String, String> map = ContentConverter.convertTypedContentToMap(content);
        // substring(4) drops the first four characters, the length of 'doc/', so a DOC_TYPE of
        // 'doc/x' is returned as 'x'; a value shorter than four characters throws
        // StringIndexOutOfBoundsException.
        final GetAttachResponse response = new GetAttachResponse(attachType.substring(4), map);
        return response;
    }

    GetBinaryAttachResponse getBinaryAttach(Long attachId) throws Exception {
        final byte[] bytes = DocumentHandler.loadRawAttachForSign(clientDao, attachId);
        // size is the raw byte count, not the Base64 length: 3 bytes give size '3' and a
        // 4-character Base64 string.
        final GetBinaryAttachResponse response =
                new GetBinaryAttachResponse(String.valueOf(bytes.length), Base64.getEncoder().encodeToString(bytes));
        return response;
    }

    void deleteAttach(Long docId, Long attachId) throws Exception {
        DocumentHandler.deleteAttach(clientDao, docId, attachId);
    }

    /**
     * Attachments are deleted one at a time, so an exception stops the loop and leaves later ids
     * untouched, while ones this loop already deleted are not restored by it; an empty list does
     * nothing.
     */
    void deleteAttachments(Long docId, List<Long> attachmentIds) throws Exception {
        for (Long id : attachmentIds) {
            DocumentHandler.deleteAttach(clientDao, docId, id);
        }
    }

    /**
     * Recipient ids come back as one ';'-separated string and are parsed here; a null string
     * yields an empty list.
     */
    List<Long> getRecipients(long docId) throws SinkerException {
        final String recipient = new DocumentRecipientsLoader().getRecipient(docId, clientDao);
        final List<Long> result = new ArrayList<>();
        if (recipient == null) {
            return result;
        }
        // Empty pieces from doubled or trailing separators are skipped, so '12;;34;' gives [12,
        // 34]; a non-numeric piece makes Long.valueOf throw NumberFormatException.
        for (String s : recipient.split(";")) {
            if (!s.isEmpty()) {
                result.add(Long.valueOf(s));
            }
        }
        return result;
    }

    /**
     * The bank code and credit account reach DocumentCreator under the request keys 'bic' and
     * 'acc', and its map is returned as is.
     */
    Map<String, String> createDocument(String bic, String creditAcc) throws SinkerException {
        final RequestParam requestParam = new RequestParam();
        requestParam.put("bic", bic);
        requestParam.put("acc", creditAcc);
        return new DocumentCreator().createCorrectTemplate(docType, clientDao, requestParam);
    }

    void setDocRead(long docId, boolean isRead) throws Exception {
        new SetDocumentReaded().setRead(String.valueOf(docId), clientDao, isRead);
    }

    long saveDocument(SaveDocumentRequest docInfo) throws Exception {
        return new DocumentSaver().saveDocument(docInfo, docType, clientDao);
    }

    void deleteDocument(Long docId) throws Exception {
        DocumentHandler.deleteDocument(clientDao, docId);
    }

    /**
     * Comment deletion goes through DocumentCommentProcessor with two fixed string arguments and
     * ActionType.DELETE_COMMENT, while saving a comment uses SaveDocumentComment instead.
     */
    void deleteComment(Long commentId) throws Exception {
        new DocumentCommentProcessor(clientDao, "DelDocumentComment", "CanNotDeleteComment", ActionType.DELETE_COMMENT)
                .processComment(commentId);
    }

    /**
     * The signature arrives as hex text and is decoded to bytes with Utils.hexToBytes before
     * signing; a new empty map is passed on each call, and the status DocumentSigner reports is
     * returned.
     */
    Status signDocument(Long docId, SignDocumentRequest signDocumentRequest) throws SinkerException {
        return new DocumentSigner().signDocument(clientDao, docId, docType, new HashMap<>(),
                signDocumentRequest.getTimestamp(), Utils.hexToBytes(signDocumentRequest.getSign()),
                signDocumentRequest.getKeyId());
    }

    /**
     * The current document is loaded here so that StateChanger receives both the id and the loaded
     * document, together with the requested status and motive.
     */
    void changeDocStatus(long docId, ChangeStatusRequest changeStatusRequest) throws DocumentException, SinkerException {
        new StateChanger().processDocumentStateChange(clientDao, docId, clientDao.loadDocumentById(docId),
                changeStatusRequest.getStatus(), changeStatusRequest.getMotive());
    }

    void saveComment(Long docId, String commentText) throws DocumentException, SinkerException {
        new SaveDocumentComment().processComment(clientDao, docId, commentText);
    }

    /**
     * Returns the last actNum history entries, or all of them when actNum is zero, negative or not
     * less than the record count; a document without history attribute H yields an empty list.
     */
    List<DocumentHistoryResponse> getHistory(long docId, int actNum) throws SinkerException {
        final PersistentDocument persistentDocument = clientDao.findDocument(String.valueOf(docId));
        final String history = persistentDocument.getAttribule("H");
        final List<DocumentHistoryResponse> result = new ArrayList<>();
        if (history != null) {
            final List<InfHistoryRecord> records = new HistoryLoader().maskHistory(history);
            final int length = records.size();
            // With 5 records and actNum 2, from is 3 and records 3 and 4 are returned; actNum 5 or
            // 7 gives from 0 and all five records.
            final int from = actNum > 0 && actNum < length ? length - actNum : 0;
            for (int x = from; x < length; x++) {
                // Each entry keeps its index in the full history, not its position in the result
                // list.
                result.add(new DocumentHistoryResponse(records.get(x), x));
            }
        }
        return result;
    }

    void saveDocRecipient(long docId, List<String> recipientIds) throws SinkerException {
        new DocumentRecipientsSaver().saveRecipients(docId, recipientIds, clientDao);
    }

    Content downloadAllAttachments(long docId, ServiceLogger logger) throws SinkerException {
        return new AllFileDownload().downloadAllDocumentAttachments(clientDao, String.valueOf(docId), docType, logger);
    }

    int getUnprocessedCount() throws SinkerException {
        return new StateMonitor().getDocumentCount(docType, clientDao);
    }

    /**
     * Looks up a payment request from the given content fields, logs what was found and returns
     * null when no payment request ID comes back.
     */
    PaymentRequestFindResponse findPaymentRequest(PaymentRequestFindRequest requestInfo, ServiceLogger logger) throws SinkerException {
        final Content content = FindPaymentRequest.findPaymentRequestInfo(clientDao, new Content(requestInfo.getContent()), logger);
        final String incomingPaymentRequestId = content.get("INCOMING_PAYMENT_REQUEST_ID");
        final String incomingPaymentRequestAbsDocId = content.get("INCOMING_PAYMENT_REQUEST_ABS_DOC_ID");
        final String linkId = content.get("LINK_ID");
        // Only the payment request ID decides success; the INCOMING_PAYMENT_REQUEST_ABS_DOC_ID and
        // LINK_ID values are passed on as found, so linkId may be null in the response.
        if (incomingPaymentRequestId != null) {
            logger.message("Найдено платежное требование [ID={0}]", incomingPaymentRequestId);
            if (linkId != null) {
                logger.message("Найдено привязанное к платежному требованию заявление об акцепте [ID={0}]", linkId);
            } else {
                logger.message("Заявлений об акцепте, привязанных к платежному требованию, не найдено [ID_платежного_требования={0}]",
                        incomingPaymentRequestId);
            }
            return new PaymentRequestFindResponse(incomingPaymentRequestId, incomingPaymentRequestAbsDocId, linkId);
        } else {
            logger.message("Платежное требование не найдено");
        }
        return null;
    }

    /**
     * Updates the IS_PROLONGED_OPER_DAY and USE_CREDIT content fields of each listed document and
     * adds one result per id, in request order.
     */
    List<ChangeServiceResponse> changeServices(ChangeServiceRequest request, ServiceLogger logger) throws Exception {
        final List<ChangeServiceResponse> response = new ArrayList<>();
        final DocumentSaver saver = new DocumentSaver();
        // Only SinkerException is caught per document; any other exception from loading, status
        // parsing or conversion ends the whole call without returning the results gathered so far.
        for (long docId : request.getDocIds()) {
            final PersistentDocument doc = clientDao.loadDocumentById(docId);
            final Status status = Status.valueOf(doc.getStatus());
            // Only documents in status NEW or NEW_LOCAL may be changed; any other document gets an
            // ERROR entry and is not saved.
            if (status != Status.NEW && status != Status.NEW_LOCAL) {
                response.add(new ChangeServiceResponse(docId, ChangeServiceResponse.Result.ERROR, "Статус документа отличен от 'Новый'"));
                continue;
            }
            TypedContent content = ContentConverter.toTypedContent(docType, doc.getContent());
            boolean isContentChanged = false;

            // A null flag leaves its field alone, and true and false become '1' and '0'. The field
            // is written only when it differs, so USE_CREDIT '1' with useCredit true counts as no
            // change.
            if (request.getProlongedOperDay() != null) {
                String currentValue = request.getProlongedOperDay() ? "1" : "0";
                if (!currentValue.equals(content.get("IS_PROLONGED_OPER_DAY"))) {
                    content.put("IS_PROLONGED_OPER_DAY", currentValue);
                    isContentChanged = true;
                }
            }

            if (request.getUseCredit() != null) {
                String currentValue = request.getUseCredit() ? "1" : "0";
                if (!currentValue.equals(content.get("USE_CREDIT"))) {
                    content.put("USE_CREDIT", currentValue);
                    isContentChanged = true;
                }
            }

            // When neither field changed, nothing is validated or saved and the result is RETAIN.
            if (isContentChanged) {
                try {
                    // Validation runs on the changed content before updating, so a rejected change
                    // is not written; the update receives the document's existing CC and OA
                    // attributes from the loaded document.
                    saver.validateDocument(docId, content, clientDao, ContentType.DOCUMENT, true);
                    DocumentHandler.updateDocument(clientDao, content, docId, "true",
                            doc.getAttribule("CC"), doc.getAttribule("OA"), ContentType.DOCUMENT);
                    response.add(new ChangeServiceResponse(docId, ChangeServiceResponse.Result.SUCCESS, null));
                } catch (SinkerException e) {
                    // A validation or update failure is logged and recorded as ERROR with its
                    // message, and the loop moves on to the next id.
                    logger.error(e.getMessage());
                    response.add(new ChangeServiceResponse(docId, ChangeServiceResponse.Result.ERROR, e.getMessage()));
                }
            } else {
                response.add(new ChangeServiceResponse(docId, ChangeServiceResponse.Result.RETAIN, null));
            }
        }
        return response;
    }
}
