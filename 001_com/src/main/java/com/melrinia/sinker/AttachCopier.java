/*
 * Copies an existing stored attachment into a document at a client's request, and returns the id
 * of the new attachment. Parameters are checked in a fixed order: content type, attachment name,
 * document type, size, then document id. The size limit is then checked through
 * DocumentHandler.validateAttachSizes. Only after that is the source ATTACH_ID parsed, the
 * attachment loaded through the client DAO and saved through DocumentHandler.saveAttach. Bad
 * parameters and DAO load errors are reported as SinkerException with code 4.
 */
package com.melrinia.sinker;

import __.DaoException;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.xml.XMLElement;

import java.util.Collections;

/**
 * Копирование вложения в документ.
 *
 * @see AttachSaver
 */
class AttachCopier extends AttachSaver {

    /**
     * Копирует существующее вложение в документ.
     *
     * @param request - объект xml-ки клиента
     * @return объект ответа для клиента, содержащий идентификатор сохраненного вложения
     * @throws Exception - при некорректных параметрах запроса или ошибке сохранения
     */
    @Override
    public Response invoke(Request request) throws Exception {
        RequestParam param = request.param;

        IVelnovioDao davDao = (IVelnovioDao) param.get("$client_dao");

        String attachType = param.getProperty("Content-Type");
        if (attachType == null) {
            throw new SinkerException(4, Messages.get("AttachTypeNotFound"));
        }

        // "doc/attach" marks a plain file attachment and needs no definition; any other content
        // type must have one from Handler.getDocDefenition or the request is rejected.
        if (!attachType.equals("doc/attach")) {
            XMLElement aDoc = Handler.getDocDefenition(attachType);

            if (aDoc == null) {
                throw new SinkerException(4, Messages.get("AttachTypeNotSupport", attachType));
            }
        }

        // Имя вложения
        String attachName = param.getProperty("NAME");

        if (attachName == null || attachName.length() == 0) {
            throw new SinkerException(4, Messages.get("AttachNameNotFound"));
        }

        // Тип документа вложения
        String docType = param.getProperty("DOC_TYPE");

        if (docType == null || docType.length() == 0) {
            throw new SinkerException(4, Messages.get("AttachDocTypeNotFound"));
        }

        long realSize;
        try {
            // A missing SIZE gives null, which Long.parseLong also rejects with
            // NumberFormatException, so an absent size and a value like "12ab" both end in
            // AttachBadSize.
            realSize = Long.parseLong(param.getProperty("SIZE"));
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("AttachBadSize", param.getProperty("SIZE")));
        }

        Long docId;
        try {
            docId = new Long(param.getProperty("DOC_ID"));
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("DocBadID", param.getProperty("DOC_ID")));
        }

        // Проверяем размер вложения на допустимый
        DocumentHandler.validateAttachSizes(davDao, Collections.singletonList(realSize), docId, docType);

        // The size is validated before the source id is parsed or loaded, so an oversized request
        // fails without reading the stored attachment.
        Long attachId;
        try {
            attachId = new Long(param.getProperty("ATTACH_ID"));
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("AttachBadID", param.getProperty("ATTACH_ID")));
        }

        Attachment attach;

        try {
            attach = (Attachment) davDao.load(attachId.longValue());
        } catch (DaoException e) {
            throw new SinkerException(4, e.getMessage(), e);
        }

        // The copy takes its name and size from the request parameters, not from the loaded source
        // attachment.
        Long fileID = DocumentHandler.saveAttach(davDao, docId, attach, attachName, realSize, true);
        return new Response(request.uid, fileID, "object");
    }
}
