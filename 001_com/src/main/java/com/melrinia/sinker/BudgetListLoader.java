/*
 * Lists the client's budgets for two entry points. invoke serves the protocol request and turns
 * each budget into a row; getBudgetList serves the typed request and returns the BudgetResponse
 * list as is. Both trim BIC and ACCOUNT to null and pass them with the period bounds to load. load
 * filters every BudgetInfo from the DAO by period overlap and, only when an account filter is set,
 * by the budget's accounts through hasAccount.
 */
package com.melrinia.sinker;

import __.DataException;

import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetResponse;
import com.melrinia.sinker.services.impl.budget.model.GetBudgetsRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Бюджеты клиента (GET_BUDGET_LIST): с параметрами BIC и ACCOUNT - только бюджеты с этим счетом,
 * с BDATE и EDATE - только бюджеты, период которых пересекается с заданным. Строки: ID, NAME,
 * BEGIN_DATE, END_DATE, REF_ID.
 */
public class BudgetListLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        // The client DAO must already be in the request parameters under "$client_dao" when the
        // handler runs.
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
        List<Content> rows = new ArrayList<Content>();
        // A blank BIC or ACCOUNT becomes null and switches that filter off. A missing BDATE or
        // EDATE leaves that side of the period open.
        for (BudgetResponse budget : load(dao, null, StringUtils.trimToNull(param.getProperty("BIC")),
                StringUtils.trimToNull(param.getProperty("ACCOUNT")),
                BudgetExpenseListLoader.getDate(param, "BDATE"), BudgetExpenseListLoader.getDate(param, "EDATE"))) {
            Content row = new Content();
            row.put("ID", budget.getId());
            row.put("NAME", budget.getName());
            row.put("BEGIN_DATE", BudgetExpenseListLoader.formatDate(budget.getBeginDate()));
            row.put("END_DATE", BudgetExpenseListLoader.formatDate(budget.getEndDate()));
            row.put("REF_ID", budget.getCodesRefId());
            rows.add(row);
        }
        return new Response(request.uid,
                BudgetExpenseListLoader.toListResponse("budget_list", rows, new HashMap<String, String>()), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<BudgetResponse> getBudgetList(IVelnovioDao dao, ServiceLogger logger, GetBudgetsRequest request)
            throws SinkerException, DataException {
        return load(dao, logger, StringUtils.trimToNull(request.getBic()), StringUtils.trimToNull(request.getAccount()),
                request.getBdate(), request.getEdate());
    }

    private List<BudgetResponse> load(IVelnovioDao dao, ServiceLogger logger, String bic, String account,
                                      Date beginDate, Date endDate) throws SinkerException {
        List<BudgetResponse> result = new ArrayList<BudgetResponse>();
        // invoke passes a null logger here. Runtime failures while listing become the
        // "CanNotGetBudgetList" error built by BudgetExpenseListLoader.error.
        try {
            for (BudgetInfo budget : dao.list(BudgetInfo.class)) {
                Date budgetBegin = (Date) budget.getValue("BEGIN_DATE");
                Date budgetEnd = (Date) budget.getValue("END_DATE");
                // Overlap test with open ends: a budget is dropped only if it starts after the
                // requested end or ends before the requested begin, and a null date on either side
                // never excludes it. Example: a budget for days 1 to 31 is kept for a request of
                // days 15 to 45 and dropped for a request of days 32 to 60.
                if (endDate != null && budgetBegin != null && budgetBegin.after(endDate))
                    continue;
                if (beginDate != null && budgetEnd != null && budgetEnd.before(beginDate))
                    continue;
                // hasAccount queries the DAO once per budget, so it runs only when BIC or ACCOUNT
                // was given, and only after the date checks have passed.
                if ((bic != null || account != null) && !hasAccount(dao, budget.externalId, bic, account))
                    continue;
                result.add(new BudgetResponse(budget.externalId, budget.getStringValue("BUDGET_NAME"), budgetBegin,
                        budgetEnd, (Long) budget.getValue("REF_ID")));
            }
            return result;
        } catch (RuntimeException e) {
            throw BudgetExpenseListLoader.error(logger, "CanNotGetBudgetList", e);
        }
    }

    /**
     * The DAO is asked with the account exactly as given, possibly null. A null bic accepts the
     * first returned row; otherwise some row's content[2] must equal bic exactly.
     */
    private boolean hasAccount(IVelnovioDao dao, long budgetId, String bic, String account) {
        for (BudgetAccountsInfo info : dao.listBudgetAccountsInfo(budgetId, account)) {
            if (bic == null || bic.equals(info.content[2]))
                return true;
        }
        return false;
    }
}
