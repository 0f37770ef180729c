/*
 * Counts unprocessed documents, either for one type through a query or per type across all
 * documents; a document counts when it is neither DELETED nor DELETED_LOCAL and its "R" attribute
 * is not "true".
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;

/**
 * Необработанные документы - непрочитанные клиентом (признак R не "true").
 */
public class StateMonitor {

	public int getDocumentCount(String docType, IVelnovioDao dao) throws SinkerException {
		int count = 0;
		try {
			// The type is passed as the {0} argument of the query, so only documents of that type
			// are read.
			for (PersistentDocument doc : dao.listPersistentDocumentByQuery("type=={0}", docType)) {
				if (isUnprocessed(doc)) {
					count++;
				}
			}
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
		}
		return count;
	}

	/**
	 * @param docTypes типы документов; null - все
	 * @return тип документа - число необработанных
	 */
	public Content getDocTypesState(IVelnovioDao dao, String[] docTypes) throws SinkerException {
		Content result = new Content();
		try {
			// Filling the listed types with "0" first makes them appear even when they have no
			// documents, and the same keys act as the filter below.
			if (docTypes != null) {
				for (String type : docTypes) {
					result.put(type, "0");
				}
			}
			for (PersistentDocument doc : dao.list(PersistentDocument.class)) {
				// With null docTypes every type met gets an entry, even when all its documents are
				// processed; with types {"a"}, two unread "a" documents and one "b" document give
				// {"a": 2}.
				if (docTypes == null || result.containsKey(doc.getType())) {
					int n = Integer.parseInt(result.getOrDefault(doc.getType(), "0"));
					result.put(doc.getType(), n + (isUnprocessed(doc) ? 1 : 0));
				}
			}
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
		}
		return result;
	}

	private static boolean isUnprocessed(PersistentDocument doc) {
		return doc.getStatus() != Status.DELETED_LOCAL.intValue() && doc.getStatus() != Status.DELETED.intValue()
				&& !"true".equals(doc.getAttribule("R"));
	}
}
