/*
 * Applies a signature made on the page to a stored document. invoke checks that Content-Type, ID,
 * SIGN and KEY_ID are present (TIMESTAMP may be absent), decodes SIGN from hex and returns the
 * resulting status as text. signDocument checks the type, the signature bytes and the status, and
 * finds the key. It then uses SignNumHelper to choose between a fixed number of signature groups
 * and signature combinations. It updates the group bit mask and the status, appends the signature
 * to SGN and SGS and one SIGN history record, and saves through DocumentHandler.storeDocument.
 */
package com.melrinia.sinker;

import __.Ff;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.core.sign.SignCategoryUtils;
import com.melrinia.sinker.core.sign.SignCombinationsHelper;
import com.melrinia.sinker.core.sign.SignNumHelper;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Подпись документа подписью, сделанной на странице ключом сессии подписи. Проверяются права
 * ключа (группа подписи или комбинации подписей), подпись сохраняется в документ (SGN, SGS),
 * действие - в историю; собраны все подписи - документ подписан (READY), иначе - на подписи.
 * Параметры: Content-Type, ID, SIGN (hex), TIMESTAMP, KEY_ID.
 */
public class DocumentSigner implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam p = request.param;
		for (String name : new String[]{"Content-Type", "ID", "SIGN", "KEY_ID"}) {
			if (p.getProperty(name) == null) {
				throw new SinkerException(4, Messages.get("ParamNotFound", name));
			}
		}
		Status status = signDocument((IVelnovioDao) p.get("$client_dao"), Long.valueOf(p.getProperty("ID")),
				p.getProperty("Content-Type"), null, p.getProperty("TIMESTAMP"), Utils.hexToBytes(p.getProperty("SIGN")),
				p.getProperty("KEY_ID"));
		return new Response(request.uid, status.toString(), "object");
	}

	/**
	 * @param attributes атрибуты документа, записываемые вместе с подписью
	 * @return состояние документа после подписи
	 */
	public Status signDocument(IVelnovioDao dao, Long docId, String docType, Map<String, String> attributes,
			String timestamp, byte[] sign, String keyId) throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		// The type passed in may equal the stored type, or the stored type without its first four
		// characters.
		if (!docType.equals(doc.getType()) && !docType.equals(doc.getType().substring(4))) {
			throw new SinkerException(4, Messages.get("UnknownDocumentType", docType));
		}
		if (sign == null || sign.length == 0) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "SIGN"));
		}
		Status status = Status.valueOf(doc.getStatus());
		// Only NEW, NEW_LOCAL, ON_SIGN and ON_SIGN_LOCAL documents can be signed.
		if (status != Status.NEW && status != Status.NEW_LOCAL && status != Status.ON_SIGN && status != Status.ON_SIGN_LOCAL) {
			throw new SinkerException(4, Messages.get("DocCanNotBeSigned", status.getDescription()));
		}
		// The key is looked up before the rights check, so an unknown KEY_ID fails with
		// KeyNotFound first.
		KeyInfo key = findKey(dao, keyId);
		try {
			int signNum = SignNumHelper.getSignNumForDocument(dao, doc);
			if (signNum == SignNumHelper.NO_SIGN_RIGHT) {
				SignCategoryUtils.throwCategoryDependentException(doc, "NoRightsToSignDocOnAccount", "NoRightsToSignDocType");
			}
			int bit;
			if (signNum == SignNumHelper.VARIABLE_SIGNS_COUNT) {
				new SignCombinationsHelper(dao).checkRightsToSignDoc(doc, keyId);
				// With combinations, each signature takes the next bit by count. Example: mask
				// 0b011 has two bits, so the new bit is 0b100.
				bit = 1 << Integer.bitCount(doc.getSignGroups());
			} else {
				// With fixed groups, the bit is the key's group. Example: group 2 gives 0b100, and
				// a second signature from the same group is rejected.
				bit = 1 << key.group;
				if ((doc.getSignGroups() & bit) != 0) {
					throw new SinkerException(4, Messages.get("YourHaveAlreadySignedTheDoc"));
				}
			}
			doc.signGroups |= bit;
			// NEW and ON_SIGN become ON_SIGN, and the local states become ON_SIGN_LOCAL. READY
			// then replaces this if all signatures are collected.
			doc.status = status == Status.NEW || status == Status.ON_SIGN ? Status.ON_SIGN.intValue() : Status.ON_SIGN_LOCAL.intValue();
			// Example with fixed groups: signNum 2 and mask 0b101 count two bits, so the document
			// becomes READY. With combinations, the helper is given the document with the SIGN
			// record already in its history.
			boolean complete = signNum == SignNumHelper.VARIABLE_SIGNS_COUNT
					? new SignCombinationsHelper(dao).isAllSignsCollected(withSigner(doc, keyId, key.ownerFIO))
					: Integer.bitCount(doc.signGroups) >= signNum;
			if (complete) {
				doc.status = Status.READY.intValue();
			}
		} catch (Ff e) {
			throw new SinkerException(4, Messages.get("CanNotSignDocument"), e);
		}
		if (attributes != null) {
			// Extra attributes are written after the status is decided and before the signature
			// record.
			attributes.forEach(doc::setAttribule);
		}
		Content record = new Content();
		record.put("KEY_ID", keyId);
		record.put("GROUP", key.group);
		record.put("TS", timestamp);
		record.put("SIGN", Utils.bytesToHex(sign));
		List<Content> signs = ContentConverter.toContentList(doc.getAttribule("SGN"));
		signs.add(record);
		doc.setAttribule("SGN", DocumentHandler.toText(signs));
		String signers = doc.getAttribule("SGS");
		doc.setAttribule("SGS", signers == null ? keyId : signers + ";" + keyId);
		withSigner(doc, keyId, key.ownerFIO);
		DocumentHandler.storeDocument(dao, doc);
		return Status.valueOf(doc.getStatus());
	}

	/**
	 * Записывает подпись ключа в историю (если ее там еще нет).
	 */
	private PersistentDocument withSigner(PersistentDocument doc, String keyId, String keyOwner) {
		String h = doc.getAttribule("H");
		String marker = "0=" + keyId + "\t";
		// This skips the write when the last history line starts with "0=" plus this key id and a
		// tab and ends with "6=" plus SIGN. The check matters because signDocument calls
		// withSigner twice, during the completeness check and again before saving, and the record
		// must be written only once.
		if (h != null && h.endsWith("6=" + ActionType.SIGN) && h.substring(h.lastIndexOf('\n') + 1).startsWith(marker)) {
			return doc;
		}
		History history = new History();
		history.setKeyId(keyId);
		history.setKeyOwner(keyOwner);
		history.setActionTime(new Date());
		// The group recorded is the index of the highest set bit, or 0 for an empty mask. Example:
		// 0b101 gives 2.
		history.setSignGroup(Integer.numberOfTrailingZeros(doc.getSignGroups() == 0 ? 1 : Integer.highestOneBit(doc.getSignGroups())));
		history.setStatus(Status.valueOf(doc.getStatus()));
		history.setActionType(ActionType.SIGN);
		DocumentHandler.appendHistory(doc, history.generateSignHistory());
		return doc;
	}

	private static KeyInfo findKey(IVelnovioDao dao, String keyId) throws SinkerException {
		try {
			// Key ids are compared as strings, and the first matching key in the list is used.
			for (KeyInfo k : dao.list(KeyInfo.class)) {
				if (String.valueOf(k.id).equals(keyId)) {
					return k;
				}
			}
		} catch (Ff e) {
			throw new SinkerException(4, Messages.get("CanNotLoadKeysInfo"), e);
		}
		throw new SinkerException(4, Messages.get("KeyNotFound", keyId));
	}

	public boolean isReadOnly() {
		return false;
	}
}
