/*
 * Loads the acceptance criteria stored for a document's external id, converts each
 * AcceptCriteriaInfo to a Criterion, and can filter out those already accepted.
 */
package com.melrinia.sinker.accept_criterion;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Проверка документа по его критериям акцепта (критерии хранятся по внешнему id документа).
 */
public final class AcceptCriteriaChecker {

	private AcceptCriteriaChecker() {
	}

	/**
	 * @return критерии документа; документ без внешнего id (не переданный в банк) критериев не имеет
	 */
	public static List<Criterion> listCriteria(IVelnovioDao dao, PersistentDocument doc) throws SinkerException {
		List<Criterion> result = new ArrayList<>();
		String externalId = doc.getExternalID();
		// A null or blank external id gives an empty list, not an error.
		if (externalId == null || externalId.trim().isEmpty()) {
			return result;
		}
		try {
			// The id is trimmed before parsing, so " 42 " reads the criteria of 42; non-numeric
			// text becomes an InvalidParam error on DOC_ID.
			for (AcceptCriteriaInfo info : dao.listAcceptCriteriaInfo(Long.parseLong(externalId.trim()))) {
				// Exceptions from Criterion.from, such as one for an unknown TYPE, are not caught
				// here and reach the caller.
				result.add(Criterion.from(info));
			}
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.get("InvalidParam", "DOC_ID", externalId), e);
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotLoadAcceptCriteria"), e);
		}
		return result;
	}

	/**
	 * @return критерии документа, по которым акцепт не получен
	 */
	public static List<Criterion> listNotAccepted(IVelnovioDao dao, PersistentDocument doc) throws SinkerException {
		List<Criterion> result = new ArrayList<>();
		// An empty list from listCriteria gives an empty result, so a document without an external
		// id never has pending criteria.
		for (Criterion criterion : listCriteria(dao, doc)) {
			if (!criterion.isAccepted()) {
				result.add(criterion);
			}
		}
		return result;
	}
}
