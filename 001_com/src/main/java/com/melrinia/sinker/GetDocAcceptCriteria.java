/*
 * Returns the accept criteria for one document. The DOC_ID parameter is parsed as the internal id
 * and the document is loaded. Its external id is then parsed as a number and used to list
 * AcceptCriteriaInfo records. Each record is converted with Criterion.from and the results are
 * returned under "criterions". Parse failures and DAO listing failures become SinkerException code
 * 4.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetDocAcceptCriteria implements RequestHandler {
    public Response invoke(Request r) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) r.param.get("$client_dao");

        RequestParam p = r.param;
        String docIdAsString = p.getProperty("DOC_ID");
        if (docIdAsString == null) {
            String message = Messages.get("ParamNotFound", "DOC_ID");
            throw new SinkerException(4, message);
        }

        long docId = 0L;
        try {
            docId = Long.parseLong(docIdAsString);
        } catch (NumberFormatException e) {
            String message = Messages.get("InvalidParam", "DOC_ID", docIdAsString);
            throw new SinkerException(4, message);
        }

        // Two id spaces are involved: the internal id loads the document, and the criteria are
        // keyed by its numeric external id.
        PersistentDocument document = dao.loadDocumentById(docId);
        String externalDocId = document.getExternalID();

        long dc = 0L;
        try {
            dc = Long.parseLong(externalDocId);
        } catch (NumberFormatException e) {
            // The error still names the DOC_ID parameter but reports the external id string.
            String message = Messages.get("InvalidParam", "DOC_ID", externalDocId);
            throw new SinkerException(4, message);
        }
        try {
            List info = dao.listAcceptCriteriaInfo(dc);
            List criterions = new ArrayList();
            AcceptCriteriaInfo ci;
            // The update clause runs after the body has assigned ci, so each record is converted
            // once, in DAO order.
            for (Iterator it = info.iterator(); it.hasNext(); criterions.add(Criterion.from(ci))) {
                ci = (AcceptCriteriaInfo) it.next();
            }
            Map result = new HashMap();
            result.put("criterions", criterions);
            return new Response(r.uid, result, "object");
        } catch (px e) {
            String message = Messages.get("CanNotLoadAcceptCriteria");
            throw new SinkerException(4, message, e);
        }
    }

    public boolean isReadOnly() {
        return true;
    }
}
