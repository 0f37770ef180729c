/*
 * Finds the analytical sections used by a budget's items. load gathers the distinct non-null
 * section ids from column 14 of every item, keeping first-seen order, then fetches those sections
 * in one query and maps each to a BudgetCodesSectionsResponse. invoke turns the result into list
 * rows with IS_DEFAULT as "1" or "0". loadBudgetCodesSections returns the same data to callers
 * that expect DataException.
 */
package com.melrinia.sinker;

import __.DataException;

import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetCodesSectionsResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Аналитические разрезы бюджета (GET_BUDGET_CODES_SECTIONS, параметр BUDGET_ID): разрезы, к
 * которым относятся статьи бюджета. Строки: ID, NAME, IS_DEFAULT ("1" - разрез по умолчанию), TYPE.
 */
public class BudgetCodesSectionsLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
        // BUDGET_ID must be present and numeric; getLong throws a code-4 error otherwise.
        Long budgetId = BudgetExpenseListLoader.getLong(request.param, BudgetExpenseListLoader.BUDGET_ID, true);
        List<Content> rows = new ArrayList<Content>();
        for (BudgetCodesSectionsResponse section : load(dao, budgetId)) {
            Content row = new Content();
            row.put("ID", section.getId());
            row.put("NAME", section.getName());
            row.put("IS_DEFAULT", section.isDefault() ? "1" : "0");
            row.put("TYPE", section.getType());
            rows.add(row);
        }
        // The header starts empty, so toListResponse sets CT to budget_codes_sections.
        return new Response(request.uid,
                BudgetExpenseListLoader.toListResponse("budget_codes_sections", rows, new HashMap<String, String>()), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<BudgetCodesSectionsResponse> loadBudgetCodesSections(IVelnovioDao dao, Long budgetId) throws DataException {
        try {
            return load(dao, budgetId);
        } catch (SinkerException e) {
            // The message and cause of the SinkerException are kept in the DataException.
            throw new DataException(e.getMessage(), e);
        }
    }

    private List<BudgetCodesSectionsResponse> load(IVelnovioDao dao, Long budgetId) throws SinkerException {
        List<BudgetCodesSectionsResponse> result = new ArrayList<BudgetCodesSectionsResponse>();
        try {
            // A LinkedHashSet drops duplicate ids, so items that share a section lead to one
            // lookup, and it keeps the ids in the order the items were listed.
            Set<Long> ids = new LinkedHashSet<Long>();
            for (BudgetItemInfo item : dao.listBudgetItem(budgetId))
                if (item.content[14] != null)
                    ids.add((Long) item.content[14]);
            // If no item carries a section, the empty list is returned without a second query, so
            // an empty id array is never passed to the DAO.
            if (ids.isEmpty())
                return result;
            for (BudgetCodeSectionInfo section : dao.listBudgetCodeSectionInfo(ids.toArray(new Long[0]))) {
                // Column 1 holds the default flag as a Long. Only the value 1 marks a default
                // section, and null counts as not default.
                Long isDefault = (Long) section.content[1];
                // Column 0 gives the name and column 2 the type, while the id comes from
                // getExternalId rather than the content array.
                result.add(new BudgetCodesSectionsResponse(section.getExternalId(), (String) section.content[0],
                        isDefault != null && isDefault == 1, (Long) section.content[2]));
            }
            return result;
        } catch (RuntimeException e) {
            // The casts above throw ClassCastException if a column holds another type. As a
            // RuntimeException it is logged and rethrown as CanNotGetBudgetCodesSections.
            throw BudgetExpenseListLoader.error(null, "CanNotGetBudgetCodesSections", e);
        }
    }
}
