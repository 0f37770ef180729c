/*
 * Returns the document's RCPT attribute, the recipient ids joined by ";", or null.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Получатели документа (id через ";") или null.
 */
public class DocumentRecipientsLoader {

	public String getRecipient(long docId, IVelnovioDao dao) throws SinkerException {
		return dao.findDocument(String.valueOf(docId)).getAttribule("RCPT");
	}
}
