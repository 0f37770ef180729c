/*
 * Saves a client's comment on a document: invoke checks the ID parameter, and processComment hands
 * the text to a DocumentCommentProcessor tagged with the SAVE_COMMENT action.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.DocumentCommentProcessor;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Комментарий клиента к документу: ID, COMMENT.
 */
public class SaveDocumentComment implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		// Only a missing ID is rejected here; a missing COMMENT becomes "", and a non-numeric ID
		// fails inside Long.valueOf with NumberFormatException.
		if (id == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		processComment((IVelnovioDao) request.param.get("$client_dao"), Long.valueOf(id),
				request.param.getProperty("COMMENT", ""));
		return new Response(request.uid, null, "object");
	}

	public void processComment(IVelnovioDao dao, Long docId, String text) throws SinkerException {
		// A new processor is built on every call, so nothing is kept between requests.
		new DocumentCommentProcessor(dao, "SaveDocumentComment", "CanNotSaveComment", ActionType.SAVE_COMMENT)
				.processComment(docId, text);
	}

	public boolean isReadOnly() {
		return false;
	}
}
