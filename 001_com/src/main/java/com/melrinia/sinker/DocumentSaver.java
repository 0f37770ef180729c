/*
 * Saves a document from a map of field values. invoke takes its input from request parameters and
 * saveDocument from a SaveDocumentRequest. Both go through save, which converts the map into typed
 * content using the type's description, checks required fields, and then creates the document
 * through DocumentHandler or updates an existing one. Field values are looked up by field name,
 * then by online name. List fields are built recursively from lists of maps.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Сохранение документа: Content-Type, ID (нет - новый документ), DRAFT ("1" - черновик),
 * CLIENT_COMMENT; поля документа - в data. Ответ - id документа.
 */
public class DocumentSaver implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam param = request.param;
		String type = param.getProperty("Content-Type");
		if (type == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
		}
		IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
		String id = param.getProperty("ID");
		Map<String, Object> data = request.data instanceof String
				? OfflineUtils.parseObject((String) request.data, Map.class) : (Map<String, Object>) request.data;
		// A missing or empty ID means a new document. DRAFT must be exactly "1" for a draft.
		long docId = save(dao, type, id == null || id.isEmpty() ? null : Long.valueOf(id), data,
				"1".equals(param.getProperty("DRAFT")) ? ContentType.DRAFT : ContentType.DOCUMENT,
				param.getProperty("CLIENT_COMMENT"));
		return new Response(request.uid, docId, "object");
	}

	public long saveDocument(SaveDocumentRequest docInfo, String docType, IVelnovioDao dao) throws SinkerException {
		return save(dao, docType, docInfo.getDocId(), docInfo.getContent(),
				docInfo.isDraft() ? ContentType.DRAFT : ContentType.DOCUMENT, docInfo.getClientComment());
	}

	private long save(IVelnovioDao dao, String docType, Long docId, Map<String, Object> data, ContentType contentType,
			String clientComment) throws SinkerException {
		if (data == null) {
			throw new SinkerException(4, Messages.get("DataNotFound"));
		}
		TypedContent content = toTypedContent(docType, data);
		// New documents are validated with id 0. Conversion errors surface before validation,
		// because toTypedContent throws first.
		validateDocument(docId == null ? 0 : docId, content, dao, contentType, true);
		if (docId == null) {
			long id = DocumentHandler.createDocument(dao, content, contentType);
			if (clientComment != null) {
				// createDocument takes no comment, so a comment on a new document is saved in a
				// second step after the insert.
				new SaveDocumentComment().processComment(dao, id, clientComment);
			}
			return id;
		}
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		// The read flag is forced to "true". CC is kept when no new comment is given, and OA is
		// carried over unchanged.
		DocumentHandler.updateDocument(dao, content, docId, "true",
				clientComment != null ? clientComment : doc.getAttribule("CC"), doc.getAttribule("OA"), contentType);
		return docId;
	}

	static TypedContent toTypedContent(String docType, Map<String, Object> data) throws SinkerException {
		return toTypedContent(docType, ContentConverter.getDocDef(docType), data);
	}

	private static TypedContent toTypedContent(String docType, ContentMeta meta, Map<String, Object> data) throws SinkerException {
		TypedContent content = new TypedContent(docType, meta);
		for (ContentField field : meta.getFields()) {
			Object value = data.get(field.getName());
			if (value == null) {
				// The field name wins when a value is present under both the name and the online
				// name.
				value = data.get(field.getOnlineName());
			}
			if (field.isListField()) {
				// записи спискового поля (например, ITEMS) - список объектов "имя поля - значение"
				ContentMeta recordMeta = meta.getRecordMeta(field.getName());
				TypedContentList records = new TypedContentList();
				// A missing or non-list value gives an empty record list. Each element must be a
				// Map and is converted with the record type's own description.
				for (Object record : value instanceof List ? (List<?>) value : new ArrayList<>()) {
					records.getList().add(toTypedContent(recordMeta.getType(), recordMeta, (Map<String, Object>) record));
				}
				content.put(field.getName(), records);
			} else {
				try {
					// Any value, number or string, is turned into text first and then parsed by
					// the field's type. A parse failure is reported as VE-SYNTAX with the field's
					// description.
					content.put(field.getName(), value == null ? null : field.getTypedValue(String.valueOf(value)));
				} catch (IllegalArgumentException e) {
					throw new SinkerException(4, Messages.get("VE-SYNTAX", field.getDescription()), e);
				}
			}
		}
		return content;
	}

	/**
	 * Проверка перед сохранением: у документа (не черновика) заполнены обязательные поля.
	 *
	 * @param checkRequired проверять обязательные поля
	 */
	public void validateDocument(long docId, TypedContent content, IVelnovioDao dao, ContentType contentType,
			boolean checkRequired) throws SinkerException {
		// Drafts are never checked. List fields are skipped, and a value of only whitespace counts
		// as empty.
		if (!checkRequired || contentType != ContentType.DOCUMENT) {
			return;
		}
		for (ContentField field : content.getMeta().getFields()) {
			Object value = content.get(field.getName());
			if (field.isRequired() && !field.isListField() && (value == null || String.valueOf(value).trim().isEmpty())) {
				throw new SinkerException(4, Messages.get("VE-REQUIRE", field.getDescription()));
			}
		}
	}

	public boolean isReadOnly() {
		return false;
	}
}
