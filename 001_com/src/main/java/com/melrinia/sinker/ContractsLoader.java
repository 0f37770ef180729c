/*
 * Lists the client's contracts with optional filters and provides two helpers for the contract
 * report: toContent turns a contract into a row, and findContract looks one up by id. invoke
 * parses STATES into integer codes, passes the trimmed NUMBER, INN and KPP together with the
 * states to dao.listContract, and wraps the resulting rows.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Договоры клиента с контрагентами (GET_CONTRACTS). Необязательные параметры отбора: NUMBER, INN,
 * KPP, STATES (коды состояний через ';'). Строки: ID, NUMBER, DATE, INN, KPP, STATUS.
 */
public class ContractsLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
        Integer[] states = null;
        String statesStr = StringUtils.trimToNull(param.getProperty("STATES"));
        // STATES "1;2" becomes {1, 2}. A single bad code such as "1;x" rejects the whole request,
        // and the error quotes the full original text. An absent or blank STATES leaves states
        // null.
        if (statesStr != null) {
            List<String> codes = StringUtils.split(statesStr, ";");
            states = new Integer[codes.size()];
            for (int i = 0; i < states.length; i++) {
                try {
                    states[i] = Integer.valueOf(codes.get(i).trim());
                } catch (NumberFormatException e) {
                    throw new SinkerException(4, Messages.get("InvalidParam", "STATES", statesStr));
                }
            }
        }
        List<Content> rows = new ArrayList<Content>();
        try {
            for (Contract contract : dao.listContract(StringUtils.trimToNull(param.getProperty("NUMBER")), null,
                    StringUtils.trimToNull(param.getProperty("INN")), StringUtils.trimToNull(param.getProperty("KPP")), states))
                rows.add(toContent(contract));
        } catch (RuntimeException e) {
            throw BudgetExpenseListLoader.error(null, "CanNotGetContracts", e);
        }
        return new Response(request.uid,
                BudgetExpenseListLoader.toListResponse("contracts", rows, new HashMap<String, String>()), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Also used by ContractReportLoader, so the report header carries the same keys as a contract
     * list row.
     */
    static Content toContent(Contract contract) {
        Content row = new Content();
        row.put("ID", contract.id);
        row.put("NUMBER", contract.number);
        row.put("DATE", BudgetExpenseListLoader.formatDate(contract.date));
        row.put("INN", contract.inn);
        row.put("KPP", contract.kpp);
        row.put("STATUS", contract.status);
        return row;
    }

    /**
     * @return договор с этим идентификатором; если его нет - SinkerException
     */
    static Contract findContract(IVelnovioDao dao, Long contractId) throws SinkerException {
        try {
            // Scans every contract in turn and returns the first one with an equal id.
            for (Contract contract : dao.list(Contract.class)) {
                if (contractId.equals(contract.id))
                    return contract;
            }
        } catch (RuntimeException e) {
            throw BudgetExpenseListLoader.error(null, "CanNotGetContracts", e);
        }
        // Reached only when the scan ends without a match.
        throw new SinkerException(4, Messages.get("ContractNotFound", String.valueOf(contractId)));
    }
}
