/*
 * Returns a filtered document list for the document type named in DT. The filter comes from the
 * request data. Absent data gives a default DocumentListRequest and a string is parsed as JSON.
 * Any other object is first formatted to JSON and then parsed, so both forms yield the same filter
 * type. DocumentListLoader builds the list over the client database DAO.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.DocumentListLoader;
import com.melrinia.sinker.services.impl.document.DocumentListRequest;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;

/**
 * Список документов по фильтру (FDOC_LIST): параметр DT - тип документов, data - фильтр в JSON
 * (query, bdate, edate, filterId, statuses, fields), как в запросе /docs/{type}/filter.
 */
public class FDocumentListLoader implements RequestHandler {

	public boolean isReadOnly() {
		return true;
	}

	public Response invoke(Request request) throws SinkerException {
		String docType = request.param.getProperty("DT");
		if (docType == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "DT"));
		}
		DocumentListRequest filter;
		try {
			filter = request.data == null ? new DocumentListRequest()
					: OfflineUtils.parseObject(request.data instanceof String ? (String) request.data
							: OfflineUtils.formatToJson(request.data), DocumentListRequest.class);
		} catch (IOException e) {
			// A parse failure puts the raw data into the message and keeps the IOException as the
			// cause.
			throw new SinkerException(4, Messages.get("InvalidParam", "data", String.valueOf(request.data)), e);
		}
		return new Response(request.uid, new DocumentListLoader().prepareDocumentListResponse(
				(IVelnovioDao) request.param.get("$client_dao"), docType, filter), "object");
	}
}
