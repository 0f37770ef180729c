/*
 * Computes the next sequence number for an investment-open application. It counts the client's
 * existing applications of that type whose status is neither rejected nor deleted, then adds one.
 * The excluded statuses are collected into a set once, when the class loads, and invoke scans
 * every document of the type in the client database. The number is returned as text.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashSet;
import java.util.Set;

/**
 * Порядковый номер нового вклада в рамках генерального соглашения клиента
 * (GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT): число заявлений на открытие вклада клиента, не
 * удаленных и не отвергнутых, плюс один.
 */
public class GetInvestmentOpenNumWithinAgreement implements RequestHandler {

    static final String INVESTMENT_OPEN_DOC_TYPE = "doc/investment_open";

    /**
     * Holds the int codes of the excluded statuses, so values from getStatus can be looked up
     * directly.
     */
    private static final Set<Integer> NOT_COUNTED = new HashSet<>();

    static {
        for (Status s : new Status[] { Status.REJECTED, Status.DELETED_AFTER_REJECT, Status.DELETED,
                Status.DELETED_LOCAL, Status.DELETED_DRAFT_LOCAL })
            NOT_COUNTED.add(s.intValue());
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao clientDao = (IVelnovioDao) request.param.get("$client_dao");
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        try {
            int count = 0;
            // An empty list leaves count at 0, and the answer is "1".
            for (PersistentDocument doc : clientDao.listPersistentDocument(INVESTMENT_OPEN_DOC_TYPE, null, null, null)) {
                if (!NOT_COUNTED.contains(doc.getStatus()))
                    count++;
            }
            // For example, five applications of which one is rejected and one deleted locally give
            // a count of 3 and the answer "4".
            return new Response(request.uid, String.valueOf(count + 1), "object");
        } catch (px e) {
            Handler.writeLog("GetInvestmentOpenNumWithinAgreement: " + Messages.get("CanNotGetInvestmentOpenNum"), e);
            throw new SinkerException(4, Messages.get("CanNotGetInvestmentOpenNum"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
