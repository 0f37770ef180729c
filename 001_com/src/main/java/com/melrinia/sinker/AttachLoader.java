/*
 * Returns one stored attachment to the client, either as document content or as raw file data. It
 * checks that DOC_TYPE is present and ID is numeric, then loads the Attachment through the client
 * DAO. It picks one of three forms: a map of the attachment loaded as a document when DOCUMENT is
 * given, a hex string with a SIZE header for "doc/attach", or else a map parsed from the bytes
 * under the attachment's own type. The result is wrapped in a map with Response-Type, header and
 * content keys.
 */
package com.melrinia.sinker;

import __.DaoException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * @see AttachSaver
 */
public class AttachLoader implements RequestHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response invoke(Request request) throws Exception {
        RequestParam param = request.param;

        // Тип документа вложения (именно документа, а не контента в даном документе)
        String docType = param.getProperty("DOC_TYPE");

        if (StringUtils.isEmpty(docType)) {
            throw new SinkerException(4, Messages.get("AttachDocTypeNotFound"));
        }

        String idFromClient = param.getProperty("ID");
        long id;

        // A missing ID yields null, which parseLong also rejects, so both a missing and a
        // malformed id end in AttachBadID.
        try {
            id = Long.parseLong(idFromClient);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("AttachBadID", idFromClient));
        }

        IVelnovioDao davDao = (IVelnovioDao) param.get("$client_dao");

        try {
            Attachment a = (Attachment) davDao.load(id);

            Content header = new Content();
            // The header always carries the attachment's own content type, so the client can tell
            // which of the three content forms it received.
            header.put("Attach-Doc-Type", a.type); // Тип контента вложения

            Object content;
            // Only the presence of DOCUMENT matters, not its value; this branch reloads the
            // attachment by id through DocumentHandler.loadAttach and passes the map through
            // OfflineUtils.setNullToEmptyString.
            if (param.getProperty("DOCUMENT") != null) {
                // Вложение загружается как документ
                TypedContent attachTypedContent = DocumentHandler.loadAttach(davDao, id);
                Map<String, Object> attachContent = ContentConverter.convertTypedContentToMap(attachTypedContent);
                OfflineUtils.setNullToEmptyString(attachContent);
                content = attachContent;
            } else if ("doc/attach".equals(a.type)) {
                byte[] data = a.getBytes();
                // SIZE is the byte count taken before hex encoding, because the hex text sent as
                // content is not the same length as the data.
                header.put("SIZE", Integer.toString(data.length));
                content = Utils.bytesToHex(data);
            } else {
                TypedContent attachTypedContent = ContentConverter.toNamedTypedContentWithType(a.type, new ByteArrayInputStream(a.getBytes()));
                // The type is set explicitly after parsing, so the converted map carries the
                // attachment's stored type.
                attachTypedContent.setType(a.type);
                content = ContentConverter.convertTypedContentToMap(attachTypedContent);
            }

            Map<String, Object> response = new HashMap<>();
            response.put("Response-Type", "attach");
            response.put("header", header);
            response.put("content", content);
            return new Response(request.uid, response, "object");

        } catch (IOException e) {
            // I/O failures keep their own message, while DAO failures are logged and replaced by
            // the CanNotGetAttach message.
            throw new SinkerException(4, e.getMessage(), e);
        } catch (DaoException e) {
            Handler.writeLog("AttachLoader: " + Messages.get("CanNotGetAttach"), e);
            throw new SinkerException(4, Messages.get("CanNotGetAttach"), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly() {
        // The handler only loads and converts data and writes nothing back through the DAO.
        return true;
    }
}
