/*
 * Serves the accept-limit report. invoke reads the client DAO and the optional TYPE and returns
 * the list built by loadAcceptLimits. That method validates TYPE first, then converts every stored
 * AcceptCriteriaInfo with Criterion.from and keeps only the LIMIT criteria whose document type
 * matches.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Отчет по лимитам платежей (GET_ACCEPT_LIMITS): критерии акцепта вида LIMIT. Параметр TYPE - тип
 * документов лимита (с "doc/" или без); без него - все лимиты.
 */
public class AcceptLimitsReportLoader implements RequestHandler {

	/**
	 * Read-only, because the handler only lists criteria.
	 */
	public boolean isReadOnly() {
		return true;
	}

	public Response invoke(Request r) throws SinkerException {
		return new Response(r.uid, loadAcceptLimits((IVelnovioDao) r.param.get("$client_dao"), r.param.getProperty("TYPE")), "list");
	}

	public List<Criterion> loadAcceptLimits(IVelnovioDao dao, String type) throws SinkerException {
		LimitDocType docType = null;
		// A missing or empty TYPE leaves docType null, and the filter below treats null as
		// matching every LIMIT criterion. An unrecognised TYPE fails before any DAO access.
		if (type != null && !type.isEmpty()) {
			docType = LimitDocType.fromDocType(type);
			if (docType == null) {
				throw new SinkerException(4, Messages.get("InvalidParam", "TYPE", type));
			}
		}
		List<Criterion> result = new ArrayList<>();
		try {
			for (AcceptCriteriaInfo info : dao.list(AcceptCriteriaInfo.class)) {
				Criterion criterion = Criterion.from(info);
				if (criterion.getType() == CriterionType.LIMIT && (docType == null || docType == criterion.getLimitDocType())) {
					result.add(criterion);
				}
			}
		} catch (px e) {
			// Storage errors of type px are rethrown as a code-4 SinkerException, with the
			// original exception kept as the cause.
			throw new SinkerException(4, Messages.get("CanNotLoadAcceptCriteria"), e);
		}
		return result;
	}
}
