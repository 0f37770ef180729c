/*
 * Exposes the document operations as annotated web endpoints under /docs: listing and filtering,
 * fetching, saving, deleting, signing, status changes, comments, attachments, recipients, history,
 * field metadata and unprocessed counts. Each handler receives its DAO and ServiceLogger by
 * @Context injection and its path, query and body values by annotation. It logs its inputs, builds
 * a fresh per-call worker (usually a DocumentServiceHelper bound to the client DAO and the
 * document type), delegates to it and logs a result. No state is kept between calls, so handlers
 * can be called in any order. The batch endpoints decide for themselves whether one failing item
 * stops the rest.
 */
package com.melrinia.sinker.services.impl.document;

import __.ServiceFault;

import com.melrinia.sinker.FileDownload;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.StateMonitor;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.model.ChangeServiceRequest;
import com.melrinia.sinker.services.impl.document.model.ChangeServiceResponse;
import com.melrinia.sinker.services.impl.document.model.ChangeStatusRequest;
import com.melrinia.sinker.services.impl.document.model.DeleteDocResult;
import com.melrinia.sinker.services.impl.document.model.DocumentHistoryResponse;
import com.melrinia.sinker.services.impl.document.model.GetAttachResponse;
import com.melrinia.sinker.services.impl.document.model.GetBinaryAttachResponse;
import com.melrinia.sinker.services.impl.document.model.GroupSignDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.MultiDocumentListRequest;
import com.melrinia.sinker.services.impl.document.model.PaymentRequestFindRequest;
import com.melrinia.sinker.services.impl.document.model.PaymentRequestFindResponse;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentRequest;
import com.melrinia.sinker.services.impl.document.model.SignDocumentResult;
import com.melrinia.sinker.services.impl.document.model.UnprocessedDocumentResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no fields. Everything a handler needs arrives as a parameter, and every helper is created
 * inside the call that uses it, so nothing is shared between concurrent requests.
 */
@Path("/docs")
public class DocumentService implements IService {

    @POST
    @Path("{type}/filter")
    @ServiceMessage(
            message = "Получение списка документов с учётом фильтра",
            params = "[тип_документов={0}, статусы_документов={1}, фильтр={2}]",
            result = "Найдено документов: {0}"
    )
    public DocumentListResponse getDocumentsList(@Context("client_dao") IVelnovioDao dao,
                                                 @Context ServiceLogger logger,
                                                 @PathParam("type") String type,
                                                 @NotNull(message = "Отсутствует запрос на получение " +
                                                         "списка документов") DocumentListRequest request)
            throws Exception {
        // The argument order must match the {0},{1},{2} placeholders of the params template above.
        // Swapping arguments here would mislabel them in the log without any error.
        logger.params(type, request.getStatuses(), request.getQuery());
        DocumentListLoader documentListLoader = new DocumentListLoader();
        // The loader is given a resource key rather than the bare type. For example, type
        // "payment" becomes "doc/payment".
        DocumentListResponse response = documentListLoader.prepareDocumentListResponse(dao,
                "doc/" + type, request);
        // Logs only the count, filling the "documents found" template. This relies on the loader
        // always returning a non-null document list.
        logger.result(response.getDocumentList().size());
        return response;
    }

    /**
     * Unlike the single-type filter, the document types come inside the body rather than the path,
     * so the loader handles several types in one request. Only SinkerException is declared here.
     */
    @POST
    @Path("/multiDocsList/filter")
    @ServiceMessage(message = "Получение списка документов различных типов",
            params = "[типы_документов={0}, статусы_документов={1}, фильтр={2}]",
            result = "[количество документов={0}]")
    public DocumentListResponse getMultiDocsList(@Context("client_dao") IVelnovioDao dao,
                                                 @Context ServiceLogger logger,
                                                 @NotNull(message = "Отсутствуют параметры запроса на " +
                                                         "получение списка документов различных типов")
                                                 MultiDocumentListRequest request) throws SinkerException {
        logger.params(request.getDocTypes(), request.getStatuses(), request.getQuery());
        DocumentListLoader documentListLoader = new DocumentListLoader();
        DocumentListResponse response = documentListLoader.prepareMultiDocumentListResponse(dao, request);
        logger.result(response.getDocumentList().size());
        return response;
    }

    /**
     * Needs two DAOs: the helper is bound to the client DAO and the type, and the ibank DAO is
     * passed on each lookup. The id is handed over as text. String.valueOf on a null Long yields
     * "null" rather than throwing.
     */
    @GET
    @Path("{type}/{docId}")
    @ServiceMessage(
            message = "Получение документа",
            params = "[тип_документа={0}, id_документа={1}]"
    )
    public DocumentResponse getDocument(@Context("ibank_dao") IVelnovioDao ibankDao,
                                        @Context("client_dao") IVelnovioDao clientDao,
                                        @Context ServiceLogger logger,
                                        @PathParam("type") String type,
                                        @PathParam("docId") Long docId) throws Exception {
        logger.params(type, docId);
        DocumentServiceHelper helper = new DocumentServiceHelper(clientDao, type);
        return helper.getDocumentResponse(ibankDao, String.valueOf(docId));
    }

    /**
     * Fetches each id in turn with a single shared helper, so the output order matches the input
     * ids. Any exception stops the loop and is propagated, so callers get either every document or
     * none. An empty id list returns an empty list.
     */
    @POST
    @Path("{type}/list")
    @ServiceMessage(
            message = "Получение документов",
            params = "[тип_документов={0}, id_документов={1}]"
    )
    public List<DocumentResponse> getDocuments(@Context("ibank_dao") IVelnovioDao ibankDao,
                                               @Context("client_dao") IVelnovioDao clientDao,
                                               @Context ServiceLogger logger,
                                               @PathParam("type") String type,
                                               List<Long> docIds) throws Exception {
        logger.params(type, docIds);
        List<DocumentResponse> documents = new ArrayList<>();
        DocumentServiceHelper helper = new DocumentServiceHelper(clientDao, type);
        for (Long docId : docIds) {
            documents.add(helper.getDocumentResponse(ibankDao, String.valueOf(docId)));
        }
        return documents;
    }

    @POST
    @Path("{type}/{docId}/remove")
    @ServiceMessage(
            message = "Удаление документа",
            params = "[тип_документа={0}, id_документа={1}]"
    )
    public void deleteDocument(@Context("client_dao") IVelnovioDao dao,
                               @Context ServiceLogger logger,
                               @PathParam("type") String type,
                               @PathParam("docId") Long docId) throws Exception {
        // The id is logged as text, while most other handlers pass it as a number.
        logger.params(type, String.valueOf(docId));
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.deleteDocument(docId);
    }

    /**
     * Deletes ids one by one and reports a result per id instead of failing the whole call. Only
     * SinkerException is turned into an ERROR entry; any other exception escapes and skips the
     * remaining ids. Deletions already made are not undone by this method. For example, ids [5, 7]
     * where 7 fails give [5 SUCCESS, 7 ERROR with its message].
     */
    @POST
    @Path("{type}/removeList")
    @ServiceMessage(
            message = "Удаление документов",
            params = "[тип_документов={0}, id_документов={1}]"
    )
    public List<DeleteDocResult> deleteDocuments(@Context("client_dao") IVelnovioDao dao,
                                                 @Context ServiceLogger logger,
                                                 @PathParam("type") String type,
                                                 @NotNull(message = "Отсутствует список идентификаторов документов") List<Long> docIds) throws Exception {
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        List<DeleteDocResult> results = new ArrayList<>();
        logger.params(type, docIds);
        for (Long docId : docIds) {
            try {
                helper.deleteDocument(docId);
                results.add(new DeleteDocResult(docId, DeleteDocResult.RemovalCode.SUCCESS));
            } catch (SinkerException e) {
                // The exception message is stored in the result entry and also written to the log,
                // so the client and the log show the same text.
                results.add(new DeleteDocResult(docId, DeleteDocResult.RemovalCode.ERROR, e.getMessage()));
                logger.error(e.getMessage());
            }
        }

        return results;
    }

    /**
     * Returns the attachment as content addressed by its attachment id. The response type is
     * logged, filling the "attachment type" result template.
     */
    @GET
    @Path("{type}/{docId}/attachments/{attachId}/asContent")
    @ServiceMessage(
            message = "Получение вложения",
            params = "[тип_документа={0}, id_документа={1}, id_вложения={2}]",
            result = "[тип вложения = {0}]"
    )
    public GetAttachResponse getAttach(@Context("client_dao") IVelnovioDao dao,
                                       @Context ServiceLogger logger,
                                       @PathParam("type") String type,
                                       @PathParam("docId") Long docId,
                                       @PathParam("attachId") Long attachId) throws Exception {
        logger.params(type, docId, attachId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        GetAttachResponse response = helper.getAttach(attachId);
        logger.result(response.getType());
        return response;
    }

    /**
     * Same lookup as getAttach, but in binary form. The response size is logged instead of the
     * type.
     */
    @GET
    @Path("{type}/{docId}/attachments/{attachId}/asBinary")
    @ServiceMessage(
            message = "Получение вложения",
            params = "[тип_документа={0}, id_документа={1}, id_вложения={2}]",
            result = "[размер вложения = {0}]"
    )
    public GetBinaryAttachResponse getBinaryAttach(@Context("client_dao") IVelnovioDao dao,
                                                   @Context ServiceLogger logger,
                                                   @PathParam("type") String type,
                                                   @PathParam("docId") Long docId,
                                                   @PathParam("attachId") Long attachId) throws Exception {
        logger.params(type, docId, attachId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        GetBinaryAttachResponse response = helper.getBinaryAttach(attachId);
        logger.result(response.getSize());
        return response;
    }

    /**
     * The comment text comes from the raw request body.
     */
    @POST
    @Path("{type}/{docId}/comment")
    @ServiceMessage(
            message = "Сохранение комментария к документу",
            params = "Сохранение комментария [{0}] к документу. [тип документа={1},id_документа={2}]"
    )
    public void saveComment(@Context("client_dao") IVelnovioDao dao,
                            @Context ServiceLogger logger,
                            @PathParam("type") String type,
                            @PathParam("docId") Long docId,
                            String comment) throws ServiceFault, SinkerException {
        // The comment is logged first because the params template puts it at {0}, before the type
        // and id.
        logger.params(comment, type, docId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.saveComment(docId, comment);
    }

    /**
     * Removes the stored comment of one document through the helper bound to its type.
     */
    @POST
    @Path("{type}/{docId}/comment/remove")
    @ServiceMessage(
            message = "Удаление комментария к документу",
            params = "[тип документа={0}, id_документа={1}]."
    )
    public void deleteComment(@Context("client_dao") IVelnovioDao dao,
                              @Context ServiceLogger logger,
                              @PathParam("type") String type,
                              @PathParam("docId") Long docId) throws Exception {
        logger.params(type, docId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.deleteComment(docId);
    }

    @GET
    @Path("{type}/{docId}/attachments/{attachId}/asFile")
    @ServiceMessage(
            message = "Получение вложения документа",
            params = "[тип_документа={0}, id_документа={1}, id_вложения={2}]"
    )
    public void getFileAttach(@Context("client_dao") IVelnovioDao dao,
                              @Context ServiceLogger logger,
                              @PathParam("type") String type,
                              @PathParam("docId") Long docId,
                              @PathParam("attachId") long attachId,
                              @QueryParam("path")
                              @NotNull(message = "Не задан обязательный параметр 'Путь к файлу'") String path) throws Exception {
        logger.params(type, String.valueOf(docId), String.valueOf(attachId));
        FileDownload fileDownload = new FileDownload();
        fileDownload.downloadAttachment(dao, attachId, path);
    }

    @POST
    @Path("{type}/{docId}/attachments")
    public List<Long> saveAttachments(@Context("client_dao") IVelnovioDao dao,
                                      @PathParam("type") String type,
                                      @PathParam("docId") String docId) throws SinkerException {
        throw new SinkerException(4, "Сервис сохранения вложений документа не реализован");
    }

    /**
     * Removes a single attachment. The helper gets both the document id and the attachment id.
     */
    @POST
    @Path("{type}/{docId}/attachments/{attachId}/remove")
    @ServiceMessage(
            message = "Удаление вложения",
            params = "[тип документа={0}, параметры={1}]"
    )
    public void deleteAttach(@Context("client_dao") IVelnovioDao dao,
                             @Context ServiceLogger logger,
                             @PathParam("type") String type,
                             @PathParam("docId") Long docId,
                             @PathParam("attachId") Long attachId) throws Exception {
        logger.params(type, docId, attachId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.deleteAttach(docId, attachId);
    }

    /**
     * Bulk form of deleteAttach. The whole id list goes to the helper in one call, so how a
     * partial failure is handled is decided there, not per item as in deleteDocuments.
     */
    @POST
    @Path("{type}/{docId}/attachments/remove")
    @ServiceMessage(
            message = "Удаление вложений",
            params = "[тип документа={0}, параметры={1}]"
    )
    public void deleteAttachments(@Context("client_dao") IVelnovioDao dao,
                                  @Context ServiceLogger logger,
                                  @PathParam("type") String type,
                                  @PathParam("docId") Long docId,
                                  @NotNull(message = "Отсутствует список идентификаторов вложений") List<Long> attachIds) throws Exception {
        logger.params(type, docId, attachIds);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.deleteAttachments(docId, attachIds);
    }

    /**
     * Sets or clears the read mark. The flag arrives as the request body and is passed through
     * unchanged.
     */
    @POST
    @Path("{type}/{docId}/setRead")
    @ServiceMessage(
            message = "Установка/снятие пометки о прочтении документа",
            params = "[тип_документа={0}, id_документа={1}, прочитан={2}]"
    )
    public void setDocRead(@Context("client_dao") IVelnovioDao dao,
                           @Context ServiceLogger logger,
                           @PathParam("type") String type,
                           @PathParam("docId") long docId,
                           @NotNull(message = "Пометка о прочтении 'isRead' не может быть пустой")
                           boolean isRead) throws Exception {
        logger.params(type, docId, isRead);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.setDocRead(docId, isRead);

    }

    @POST
    @Path("{type}/{docId}/mark")
    @ServiceMessage(
            message = "Установка/снятие пометки документа",
            params = "[тип_документа={0}, id_документа={1}], отмечен={2}"
    )
    public void markDocument(@Context("client_dao") IVelnovioDao dao,
                             @Context ServiceLogger logger,
                             @PathParam("type") String type,
                             @PathParam("docId") long docId,
                             @NotNull(message = "Пометка документа 'isMarked' не может быть пустой")
                             boolean isMarked) throws Exception {
        logger.params(type, docId, isMarked);
        throw new IllegalStateException("Метод установки пометки на документ не поддерживается");
    }

    /**
     * Returns the history records of one document, limited by the optional "depth" query
     * parameter.
     */
    @GET
    @Path("{type}/{docId}/history")
    @ServiceMessage(
            message = "Получение истории документа",
            params = "[тип документа={0}, идентификатор документа={1}, количество последних записей из истории документа={2}]",
            result = "[количество полученных записей из истории документа={0}]"
    )
    public List<DocumentHistoryResponse> getHistory(@Context("client_dao") IVelnovioDao dao,
                                                    @Context ServiceLogger logger,
                                                    @PathParam("type") String type,
                                                    @PathParam("docId") long docId,
                                                    @QueryParam("depth") Integer depth) throws SinkerException {
        // Normalises depth before use. Null or a negative value becomes 0, and anything else
        // passes through. For example, depth=-3 gives 0 and depth=5 gives 5. The normalised value
        // is both logged and passed on, and the helper decides what 0 means.
        final int lastRecords = (depth == null || depth < 0) ? 0 : depth;
        logger.params(type, docId, lastRecords);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        List<DocumentHistoryResponse> history = helper.getHistory(docId, lastRecords);
        logger.result(history.size());
        return history;
    }

    /**
     * Builds a new document of the given type on a GET request. The optional "bic" and "account"
     * query parameters may be null and are passed through unchecked. Only the type is logged, and
     * the helper's key/value map is returned as is.
     */
    @GET
    @Path("{type}/new")
    @ServiceMessage(
            message = "Создание документа",
            params = "[тип_документа={0}]"
    )
    public Map<String, String> createDocument(@Context("client_dao") IVelnovioDao dao,
                                              @Context ServiceLogger logger,
                                              @PathParam("type") String type,
                                              @QueryParam("bic") String clientBic,
                                              @QueryParam("account") String account) throws Exception {
        logger.params(type);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        return helper.createDocument(clientBic, account);
    }

    /**
     * Returns recipient ids as numbers. Only the document id is logged because the params template
     * has a single placeholder.
     */
    @GET
    @Path("{type}/{docId}/recipients")
    @ServiceMessage(
            message = "Получение списка получателей документа",
            params = "[id_документа={0}]",
            result = "[количество_получателей={0}]"
    )
    public List<Long> getRecipients(@Context("client_dao") IVelnovioDao dao,
                                    @Context ServiceLogger logger,
                                    @PathParam("type") String type,
                                    @PathParam("docId") long docId) throws SinkerException {
        logger.params(String.valueOf(docId));
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        List<Long> recipients = helper.getRecipients(docId);
        logger.result(recipients.size());
        return recipients;
    }

    /**
     * Saves the document described by the body and returns the long id produced by the helper. The
     * logged id is read from the request before saving.
     */
    @POST
    @Path("{type}")
    @ServiceMessage(
            message = "Сохранение документа",
            params = "[тип_документа={0}, id_документа={1}]"
    )
    public long saveDocument(@Context("client_dao") IVelnovioDao dao,
                             @Context ServiceLogger logger,
                             @PathParam("type") String type,
                             SaveDocumentRequest request) throws Exception {
        logger.params(type, request.getDocId());
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        return helper.saveDocument(request);
    }

    @POST
    @Path("{type}/{docId}/recipients")
    @ServiceMessage(
            message = "Сохранение списка получателей документа",
            params = "[тип_документа={0}, id_документа={1}, получатели={2}]"
    )
    public void saveRecipients(@Context("client_dao") IVelnovioDao dao,
                               @Context ServiceLogger logger,
                               @PathParam("type") String type,
                               @PathParam("docId") long docId,
                               @NotNull(message = "Отсутствует список получателей") List<String> recipients)
            throws SinkerException {
        logger.params(type, docId, recipients);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.saveDocRecipient(docId, recipients);
    }

    /**
     * Needs no DAO: the metadata helper is built from the type name alone.
     */
    @GET
    @Path("{type}/meta")
    @ServiceMessage(
            message = "Получение мета информации о полях документа",
            params = "[Тип документа={0}]"
    )
    public DocumentMetaResponse getDocumentMeta(@Context ServiceLogger logger,
                                                @PathParam("type") String type) {
        logger.params(type);
        DocumentServiceMetaHelper helper = new DocumentServiceMetaHelper(type);
        return helper.getDocumentMeta();
    }

    @POST
    @Path("/meta")
    @ServiceMessage(
            message = "Получение списка объектов мета информации о полях документов",
            params = "[типы документов={0}]"
    )
    public List<DocumentMetaResponse> getDocumentMetas(@Context ServiceLogger logger,
                                                       @NotEmpty(
                                                               message = "Отсутствуют типы документов"
                                                       ) List<String> docTypes) {
        logger.params(docTypes);
        return docTypes.stream().map(t -> new DocumentServiceMetaHelper(t).getDocumentMeta()).collect(Collectors.toList());
    }

    /**
     * Signs one document and reports the status it moves to. The Status object is logged for
     * readability, and its intValue() is what the client receives.
     */
    @POST
    @Path("{type}/{docId}/sign")
    @ServiceMessage(
            message = "Подпись документа",
            params = "[тип_документа={0}, id_документа={1}]",
            result = "[новый_статус={0}]"
    )
    public int signDocument(@Context("client_dao") IVelnovioDao dao,
                            @Context ServiceLogger logger,
                            @PathParam("type") String type,
                            @PathParam("docId") Long docId,
                            SignDocumentRequest request) throws Exception {
        logger.params(type, docId);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        Status newStatus = helper.signDocument(docId, request);
        logger.result(newStatus);
        return newStatus.intValue();
    }

    /**
     * Signs a batch and reports a result per document. This loop catches every Exception, not only
     * SinkerException, so one bad document never stops the others. The result log fills both
     * placeholders. For example, 3 requests with 1 failure log (3, 2).
     */
    @POST
    @Path("{type}/signList")
    @ServiceMessage(
            message = "Подпись документов",
            params = "[тип_документа={0}, id_документа={1}]",
            result = "[Документов на подпись: {0}. Из них успешно подписано: {1}]"
    )
    public List<SignDocumentResult> signDocuments(@Context("client_dao") IVelnovioDao dao,
                                                  @Context ServiceLogger logger,
                                                  @PathParam("type") String type,
                                                  List<GroupSignDocumentRequest> request) throws Exception {
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        List<SignDocumentResult> signResults = new ArrayList<>();
        // Assigned before the try block so the catch block can still report which id failed.
        long docId;
        int signedDocuments = 0;
        for (GroupSignDocumentRequest signRequest : request) {
            docId = signRequest.getDocId();
            // Logs params once per document, so a batch writes one params entry for each document
            // it signs.
            logger.params(type, String.valueOf(docId));
            try {
                Status newStatus = helper.signDocument(docId, signRequest);
                signResults.add(new SignDocumentResult(docId, SignDocumentResult.SignCode.SUCCESS, newStatus, null));
                // Counted only after the status comes back and the SUCCESS entry is added, so a
                // failed signing never increases the tally.
                signedDocuments++;
            } catch (Exception e) {
                logger.error(e.getMessage());
                signResults.add(new SignDocumentResult(docId, SignDocumentResult.SignCode.ERROR, null, e.getMessage()));
            }
        }
        logger.result(request.size(), signedDocuments);
        return signResults;
    }

    @POST
    @Path("{type}/{docId}/status")
    @ServiceMessage(
            message = "Изменение статуса документа",
            params = "[тип_документа={0}, id_документа={1}, новый_статус={2}]"
    )
    public void changeStatus(@Context("client_dao") IVelnovioDao dao,
                             @Context ServiceLogger logger,
                             @PathParam("type") String type,
                             @PathParam("docId") long docId,
                             @NotNull(message = "Отсутствует запрос на изменение статуса документа")
                             ChangeStatusRequest request) throws ServiceFault, SinkerException {
        logger.params(type, docId, request.getStatus());
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        helper.changeDocStatus(docId, request);
    }

    /**
     * Builds a type-to-display-name map from the shared "ref/docs-type" resource in "sys_res". It
     * uses no DAO and has no path parameters.
     */
    @GET
    @Path("/nativeNames")
    @ServiceMessage(
            message = "Получение справочника типов и названий документов",
            result = "Всего типов: {0}"
    )
    public Map<Object, Object> getDocumentsNativeNames(@Context ServiceLogger logger) throws Exception {
        Map docsTypeReference = JsBridgeProxy.getInstance().getResource("sys_res", "ref/docs-type");
        // Raw, unchecked casts. A resource without a nested "docs-type" map fails here with a
        // NullPointerException or ClassCastException, and the exception is propagated.
        Map<Object, Object> docsType = (Map) docsTypeReference.get("docs-type");
        Map<Object, Object> nativeNames = new HashMap<>();
        for (Object key : docsType.keySet()) {
            Map<Object, Object> value = (Map) docsType.get(key);
            // Keeps only each entry's "VALUE" field. For example, {payment: {VALUE: v, ...}}
            // becomes {payment: v}. An entry without VALUE maps to null.
            nativeNames.put(key, value.get("VALUE"));
        }
        logger.result(nativeNames.size());
        return nativeNames;
    }

    /**
     * Returns every attachment of the document as one Content. The logger is passed to the helper
     * so it can write its own entries.
     */
    @GET
    @Path("{type}/{docId}/attachments")
    @ServiceMessage(
            message = "Получение вложений",
            params = "[тип_документа={0}, id_документа={1}]"
    )
    public Content getAllAttachments(@Context("client_dao") IVelnovioDao dao,
                                     @Context ServiceLogger logger,
                                     @PathParam("type") String type,
                                     @PathParam("docId") long docId) throws SinkerException {
        logger.params(type, String.valueOf(docId));
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        return helper.downloadAllAttachments(docId, logger);
    }

    /**
     * Single-type count, selected by the GET method and the type path. The POST overload below
     * serves the multi-type request.
     */
    @GET
    @Path("{type}/unprocessedCount")
    @ServiceMessage(
            message = "Получение количества непрочитанных(необработанных) документов",
            params = "[тип_документа={0}]"
    )
    public int getUnprocessedCount(@Context("client_dao") IVelnovioDao dao,
                                   @Context ServiceLogger logger,
                                   @PathParam("type") String type) throws SinkerException {
        logger.params(type);
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, type);
        return helper.getUnprocessedCount();
    }

    /**
     * Counts unprocessed documents for several types at once. The body may be absent, in which
     * case the request is logged as "all".
     */
    @POST
    @Path("/unprocessedCount")
    @ServiceMessage(
            message = "Получение количества непрочитанных документов",
            params = "[типы_документов={0}]",
            result = "[непрочитанных_документов={0}]"
    )
    public List<UnprocessedDocumentResponse> getUnprocessedCount(@Context("client_dao") IVelnovioDao dao,
                                                                 @Context ServiceLogger logger,
                                                                 List<String> docTypes) throws SinkerException {
        logger.params(docTypes == null ? "all" : docTypes);
        // A null list is passed on as a null array, not an empty one, so StateMonitor receives a
        // different argument for "no body" than for an empty list.
        Content docTypesState = new StateMonitor().getDocTypesState(dao, (docTypes == null) ? null : docTypes.toArray(new String[0]));
        // Each state entry carries its count as text, which is parsed here. A non-numeric value
        // throws NumberFormatException and fails the whole request.
        List<UnprocessedDocumentResponse> unprocessed = docTypesState.entrySet().stream()
                .map(entry -> new UnprocessedDocumentResponse(entry.getKey(), Integer.parseInt(entry.getValue())))
                .collect(Collectors.toList());
        // Logs the total across types. For example, entries payment=2 and letter=3 log 5.
        logger.result(unprocessed.stream().mapToInt(UnprocessedDocumentResponse::getCount).sum());
        return unprocessed;
    }

    @POST
    @Path("/findPaymentRequest")
    @ServiceMessage(message = "Поиск платежного требования соответствующего данному заявлению об акцепте")
    public PaymentRequestFindResponse findPaymentRequest(@Context("client_dao") IVelnovioDao dao,
                                                         @Context ServiceLogger logger,
                                                         @NotNull(message = "Отсутствуют параметры запроса") @Valid
                                                         PaymentRequestFindRequest request) throws SinkerException {
        // The helper is always bound to the "refuse_accept" type, because this route has no type
        // segment.
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, "refuse_accept");
        return helper.findPaymentRequest(request, logger);
    }

    @POST
    @Path("payment/changeServices")
    @ServiceMessage(
            message = "Изменение дополнительных услуг",
            params = "[число_документов={0}, продленный_опер_день={1}, за_счет_кредитных_средств={2}"
    )
    public List<ChangeServiceResponse> changeServices(@Context("client_dao") IVelnovioDao dao,
                                                      @Context ServiceLogger logger,
                                                      @NotNull(message = "Отсутствует запрос на изменение услуг") @Valid
                                                      ChangeServiceRequest request) throws Exception {
        // Logs the number of document ids and the two service flags, filling the three
        // placeholders of the params template.
        logger.params(request.getDocIds().size(), request.getProlongedOperDay(), request.getUseCredit());
        // Always uses the "payment" type, because the route fixes it rather than taking it from
        // the path.
        DocumentServiceHelper helper = new DocumentServiceHelper(dao, "payment");
        return helper.changeServices(request, logger);
    }
}
