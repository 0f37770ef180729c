/*
 * Loads one stored document for display. invoke requires Content-Type and ID and passes them on
 * with the DAOs from the request. prepareDocumentResponse reads the document through the client
 * DAO and checks that its type matches. It then turns the stored content into a map, with nulls as
 * empty strings. The response carries that map with the status, version, both comments, the read
 * flag, the attachment records and the signer ids.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.DocumentResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Загрузка документа (LOAD_DOC, LOAD_CH_DOC): Content-Type и ID.
 */
public class DocumentLoader implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam param = request.param;
		String type = param.getProperty("Content-Type");
		if (type == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
		}
		String id = param.getProperty("ID");
		if (id == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		return new Response(request.uid, prepareDocumentResponse((IVelnovioDao) param.get("$ibank_dao"),
				(IVelnovioDao) param.get("$client_dao"), type, id), "object");
	}

	public DocumentResponse prepareDocumentResponse(IVelnovioDao ibankDao, IVelnovioDao clientDao, String docType,
			String docId) throws SinkerException {
		PersistentDocument doc = clientDao.findDocument(docId);
		// The match is exact, so a type mismatch is reported as UnknownDocumentType even for a
		// known type.
		if (!docType.equals(doc.getType())) {
			throw new SinkerException(4, Messages.get("UnknownDocumentType", docType));
		}
		// The stored content is parsed with the requested type's description and then flattened to
		// a map.
		Map<String, Object> content = ContentConverter.convertTypedContentToMap(
				ContentConverter.toTypedContent(docType, doc.getContent()));
		OfflineUtils.setNullToEmptyString(content);
		List<Map<String, String>> attachments = new ArrayList<>();
		// Each attachment record (ID, NAME, SIZE, TYPE) is passed through as a string map.
		for (Content attach : ContentConverter.toContentList(doc.getAttribule("A"))) {
			attachments.add(attach);
		}
		// The read flag is true only when R is exactly "true", so a missing attribute reads as
		// false.
		return new DocumentResponse(doc.oid, docType, doc.getStatus(), doc.getVersion(), content,
				doc.getAttribule("COM"), doc.getAttribule("CC"), "true".equals(doc.getAttribule("R")), attachments,
				doc.getAttribule("SGS"));
	}

	public boolean isReadOnly() {
		return true;
	}
}
