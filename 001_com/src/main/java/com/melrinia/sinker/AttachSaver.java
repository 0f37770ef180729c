/*
 * Stores one attachment whose bytes arrive as a hex string in the request body. invoke checks
 * NAME, DOC_TYPE and a numeric DOC_ID, then decodes the data. It runs the size check for that
 * document before anything is written, then saves the attachment and returns its new id as an
 * object response.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.Utils;

import java.util.Collections;

/**
 * Сохранение вложения в документ: Content-Type (тип вложения), NAME, DOC_TYPE, DOC_ID; данные -
 * hex-строка в data. Ответ - id вложения.
 */
public class AttachSaver implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam param = request.param;
		IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
		// A missing Content-Type falls back to doc/attach.
		String attachType = param.getProperty("Content-Type", "doc/attach");
		String name = param.getProperty("NAME");
		if (name == null || name.isEmpty()) {
			throw new SinkerException(4, Messages.get("AttachNameNotFound"));
		}
		String docType = param.getProperty("DOC_TYPE");
		if (docType == null || docType.isEmpty()) {
			throw new SinkerException(4, Messages.get("AttachDocTypeNotFound"));
		}
		Long docId;
		try {
			// A missing DOC_ID also ends up in the catch below, because Long.valueOf(null) throws
			// NumberFormatException.
			docId = Long.valueOf(param.getProperty("DOC_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.get("DocBadID", param.getProperty("DOC_ID")));
		}
		Attachment attach = new Attachment();
		attach.type = attachType;
		// A null body is passed to hexToBytes as an empty string instead of the text null.
		attach.data = Utils.hexToBytes(request.data == null ? "" : String.valueOf(request.data));
		// Size validation takes lists, so the single attachment is wrapped as one-element lists of
		// its size and name. It runs before saving, so an oversized attachment is never written.
		DocumentHandler.validateAttachSizes(dao, Collections.singletonList((long) attach.data.length), Collections.singletonList(name), docId, docType);
		return new Response(request.uid, DocumentHandler.saveAttach(dao, docId, attach, name, attach.data.length, false), "object");
	}

	public boolean isReadOnly() {
		return false;
	}
}
