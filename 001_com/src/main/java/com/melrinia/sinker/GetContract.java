/*
 * Finds one contract in the client database by the ID parameter, which is read as a number through
 * BudgetExpenseListLoader.getLong. The answer is that contract converted to content, with both
 * lookup and conversion done by ContractsLoader.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Один договор (GET_CONTRACT, параметр ID): поля ID, NUMBER, DATE, INN, KPP, STATUS.
 */
public class GetContract implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
        Long id = BudgetExpenseListLoader.getLong(request.param, "ID", true);
        return new Response(request.uid, ContractsLoader.toContent(ContractsLoader.findContract(dao, id)), "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
