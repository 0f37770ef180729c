/*
 * Looks up account operations for the partial payments of one payment document and returns them as
 * a list of string-keyed maps. The request supplies the operation code, a comma-separated list of
 * document ciphers and the document's identifier. These go, with a fixed query text, to the DAO
 * taken from the request parameters. Each returned operation is then flattened into a map, with
 * dates formatted by DateUtils and amounts as strings.
 */
package com.melrinia.sinker;

import __.DaoException;

import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetPartialPayments implements RequestHandler {
    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        String operCode = param.getProperty("OPER_CODE");
        String payDocCipher = param.getProperty("PAY_DOC_CIPHER");
        String absDocId = param.getProperty("ABS_DOC_ID");
        // Placeholders {0}, {1} and {2} match, in order, operCode, the split cipher array and
        // absDocId as passed to listPartialPayInfo. {1} is used with IN, so "A,B" becomes the two
        // values A and B.
        String queryText = "debit!=NULL && operationCode=={0} && zzzzzzPayDocCipher IN {1} && zzzzzzzzzzzzzzzzPayDocAbsId=={2}";

        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
        List<AccountOperation> result;
        try {
            result = dao.listPartialPayInfo(queryText, operCode,
                    payDocCipher.split(",") ,
                    absDocId);
        } catch (DaoException e) {
            // DAO failures leave as an unchecked RuntimeException rather than a SinkerException,
            // with the cipher list in the message.
            throw new RuntimeException("Ошибка при получении операции, по идентификатору платежного документа в АБС: " + payDocCipher, e);
        }

        List<Map<String, Object>> data = new ArrayList<>();

        for (AccountOperation operation : result) {
            Map<String, Object> stringObjectMap = new HashMap<>();
            stringObjectMap.put("numPartialPay", operation.zzzzzzNumPartialPay);
            stringObjectMap.put("docNum", operation.documentNumber);

            // Document date and remainder sum may be absent and then map to null. Debit and
            // operation date below are converted without a check, and the query text only admits
            // rows whose debit is not NULL.
            String val = operation.documentDate == null ? null :
                    DateUtils.formatDate(operation.documentDate);
            stringObjectMap.put("docDate", val);

            val = operation.zzzzzzRemainderSum == null ? null :
                    operation.zzzzzzRemainderSum.toString();
            stringObjectMap.put("remainderSum", val);

            stringObjectMap.put("operAmount", operation.debit.toString());

            val = DateUtils.formatDate(operation.date);
            stringObjectMap.put("operDate", val);

            data.add(stringObjectMap);
        }

        return new Response(req.uid, data, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
