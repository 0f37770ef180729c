/*
 * Reports which acceptance criteria a document does not yet meet, for use before saving. invoke
 * loads the document by DOC_ID and asks AcceptCriteriaChecker for the unmet criteria. Without a
 * DOC_ID the answer is an empty list, and the isDocumentRequired hook lets a subclass turn that
 * case into an error.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.accept_criterion.AcceptCriteriaChecker;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Проверка критериев акцепта перед сохранением документа: DOC_ID - внутренний id (у нового документа
 * нет). Ответ: {"accepted": "true"/"false", "criterions": [критерии без акцепта]}.
 */
public class CheckAcceptBeforeSaveHandler implements RequestHandler {

	public boolean isReadOnly() {
		return true;
	}

	public Response invoke(Request r) throws SinkerException {
		String docId = r.param.getProperty("DOC_ID");
		List<Criterion> notAccepted = new ArrayList<>();
		// An unsaved document has no id, so a missing or blank DOC_ID leaves nothing to check and
		// the result reads as accepted.
		if (docId != null && !docId.trim().isEmpty()) {
			IVelnovioDao dao = (IVelnovioDao) r.param.get("$client_dao");
			notAccepted = AcceptCriteriaChecker.listNotAccepted(dao, dao.findDocument(docId));
		} else if (isDocumentRequired()) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "DOC_ID"));
		}
		Map<String, Object> result = new HashMap<>();
		// "accepted" is sent as the text "true" or "false". It is true exactly when no unmet
		// criterion is left.
		result.put("accepted", String.valueOf(notAccepted.isEmpty()));
		result.put("criterions", notAccepted);
		return new Response(r.uid, result, "object");
	}

	/**
	 * Package-private hook; returning false here keeps DOC_ID optional.
	 */
	boolean isDocumentRequired() {
		return false;
	}
}
