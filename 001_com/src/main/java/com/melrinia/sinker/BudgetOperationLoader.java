/*
 * Returns budget write-offs for one budget item and its sub-items over a period. invoke validates
 * BUDGET_ID and CODE, reads the optional filters and calls loadOperations. loadOperations fills a
 * BudgetExtractFilter, loads rows through BudgetExpenseListLoader.load and echoes the selection in
 * the list header. invoke then adds the report type under "CT" when TYPE is present.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.budget.BudgetExtractReport.BudgetExtractFilter;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Операции по статье бюджета (GET_BUDGET_ITEM_OPERATIONS): бюджетные списания (кроме удаленных)
 * по статье и всем ее подстатьям за период. Параметры: BUDGET_ID, CODE (обязательны), SECTION_ID,
 * OPER_TYPE, BDATE, EDATE, TYPE (тип отчета для заголовка).
 */
public class BudgetOperationLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");

        Long budgetId = BudgetExpenseListLoader.getLong(param, BudgetExpenseListLoader.BUDGET_ID, true);
        String code = StringUtils.trimToNull(param.getProperty(BudgetExpenseListLoader.CODE));
        // CODE is checked after trimToNull, so a blank value is rejected the same way as an absent
        // one.
        if (code == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", BudgetExpenseListLoader.CODE));

        // SECTION_ID is read as optional, a blank OPER_TYPE becomes null, and missing dates stay
        // null, which leaves those filters unset.
        ListResponse<Content> response = loadOperations(dao, null, budgetId, code,
                BudgetExpenseListLoader.getLong(param, BudgetExpenseListLoader.SECTION_ID, false),
                StringUtils.trimToNull(param.getProperty(BudgetExpenseListLoader.OPER_TYPE)),
                BudgetExpenseListLoader.getDate(param, BudgetExpenseListLoader.BEGIN_DATE),
                BudgetExpenseListLoader.getDate(param, BudgetExpenseListLoader.END_DATE));
        String type = param.getProperty("TYPE");
        // Only the protocol path sets CT. Direct callers of loadOperations get a header without
        // it.
        if (type != null)
            response.getHeader().put("CT", type);
        return new Response(request.uid, response, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * @return строки списаний; заголовок - параметры отбора (BUDGET_ID, CODE, SECTION_ID, OPER_TYPE,
     * BDATE, EDATE)
     */
    public ListResponse<Content> loadOperations(IVelnovioDao dao, ServiceLogger logger, Long budgetId, String code,
                                                Long sectionId, String operType, Date beginDate, Date endDate)
            throws SinkerException {
        BudgetExtractFilter filter = new BudgetExtractFilter();
        filter.setBudgetId(budgetId);
        filter.setBudgetCode(code);
        filter.setSectionId(sectionId);
        filter.setOperType(operType);
        // The filter takes dates as text produced by the same formatDate that fills the header
        // below.
        filter.setBdate(BudgetExpenseListLoader.formatDate(beginDate));
        filter.setEdate(BudgetExpenseListLoader.formatDate(endDate));
        // Loading for children makes the extract cover every sub-item under CODE, not only the
        // item itself.
        filter.setLoadForChildren(true);
        // Failures are reported under "CanNotGetBudgetItemOperations", through the caller's logger
        // when one is given.
        List<Content> rows = BudgetExpenseListLoader.load(dao, filter, logger, "CanNotGetBudgetItemOperations");

        Map<String, String> header = new HashMap<String, String>();
        header.put(BudgetExpenseListLoader.BUDGET_ID, String.valueOf(budgetId));
        header.put(BudgetExpenseListLoader.CODE, code);
        // Unset filters are echoed as empty strings rather than omitted, so the header always
        // carries all six keys.
        header.put(BudgetExpenseListLoader.SECTION_ID, sectionId == null ? "" : sectionId.toString());
        header.put(BudgetExpenseListLoader.OPER_TYPE, operType == null ? "" : operType);
        header.put(BudgetExpenseListLoader.BEGIN_DATE, beginDate == null ? "" : BudgetExpenseListLoader.formatDate(beginDate));
        header.put(BudgetExpenseListLoader.END_DATE, endDate == null ? "" : BudgetExpenseListLoader.formatDate(endDate));
        return BudgetExpenseListLoader.toListResponse("budget_item_operations", rows, header);
    }
}
