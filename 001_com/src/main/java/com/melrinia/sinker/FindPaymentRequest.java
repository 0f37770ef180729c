/*
 * Looks for the incoming payment request that a statement of acceptance or refusal refers to, by
 * matching field values. It scans every stored document of the payment-request type and skips
 * deleted ones. The first document whose described fields match fills the result with its id, its
 * external id and the id of a linked refuse-accept document, and the scan stops there. The content
 * metadata for the payment-request type decides which keys count and reads the values from the
 * document content.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;

import java.util.List;
import java.util.Map;

/**
 * Поиск входящего платежного требования для заявления об акцепте (отказе от акцепта).
 */
public class FindPaymentRequest {

	private static final String PAYMENT_REQUEST = "doc/incoming_payment_request";
	private static final String REFUSE_ACCEPT = "doc/refuse_accept";

	/**
	 * @param content значения полей платежного требования (непустые значения полей его описания должны
	 *                совпасть, прочие ключи не учитываются)
	 * @return INCOMING_PAYMENT_REQUEST_ID, INCOMING_PAYMENT_REQUEST_ABS_DOC_ID (внешний id) и LINK_ID -
	 * id привязанного к требованию заявления; пустой, если требование не найдено
	 */
	public static Content findPaymentRequestInfo(IVelnovioDao dao, Content content, ServiceLogger logger) throws SinkerException {
		Content result = new Content();
		ContentMeta meta = ContentConverter.getDocDef(PAYMENT_REQUEST);
		try {
			for (PersistentDocument doc : dao.listPersistentDocumentByQuery("type=={0}", PAYMENT_REQUEST)) {
				// Both DELETED and DELETED_LOCAL exclude a document before its fields are
				// compared.
				if (doc.getStatus() == Status.DELETED.intValue() || doc.getStatus() == Status.DELETED_LOCAL.intValue()
						|| !matches(meta, doc, content)) {
					continue;
				}
				result.put("INCOMING_PAYMENT_REQUEST_ID", doc.oid);
				result.put("INCOMING_PAYMENT_REQUEST_ABS_DOC_ID", doc.getExternalID());
				// Fetches the found request's links to documents of the refuse-accept type.
				List<DocLinks> links = dao.listDocLinks(null, doc.oid, REFUSE_ACCEPT, null);
				for (DocLinks link : links) {
					// A link with no status counts as live. When several links are live, the last
					// one listed wins, because each put overwrites LINK_ID.
					if (link.xstatus == null || link.xstatus != Status.DELETED_LOCAL.intValue()) {
						result.put("LINK_ID", link.linkedId);
					}
				}
				logger.message("Найдено платежное требование по полям {0}", content.keySet());
				// Only the first match is reported, so the order of the DAO listing decides
				// between several matching requests.
				break;
			}
		} catch (px e) {
			Handler.writeLog("FindPaymentRequest: " + Messages.get("CanNotGetDocumentsList"), e);
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
		}
		return result;
	}

	/**
	 * Совпадают все заданные поля, и задано хотя бы одно.
	 */
	private static boolean matches(ContentMeta meta, PersistentDocument doc, Content content) {
		// Starts as false, so content with no usable key (for example, all values blank) matches
		// no document rather than every document.
		boolean compared = false;
		for (Map.Entry<String, String> e : content.entrySet()) {
			// Blank values and keys unknown to the metadata are skipped, so extra keys in content
			// never cause a mismatch.
			if (e.getValue() == null || e.getValue().trim().isEmpty() || meta.getField(e.getKey()) == null) {
				continue;
			}
			// Only the given value is trimmed; the stored value is compared as getStringValue
			// returns it. For example, "  123 " matches a stored "123" but not a stored " 123".
			if (!e.getValue().trim().equals(meta.getStringValue(e.getKey(), doc.getContent()))) {
				return false;
			}
			compared = true;
		}
		return compared;
	}
}
