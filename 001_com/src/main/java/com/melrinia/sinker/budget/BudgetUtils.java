/*
 * Looks up a budget by its bank id through loadContentRef and turns a missing budget into a
 * BudgetNotFound error with code 4.
 */
package com.melrinia.sinker.budget;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

/**
 * Бюджеты клиента (справочник "budget").
 */
public final class BudgetUtils {

    private BudgetUtils() {
    }

    /**
     * @param budgetId идентификатор бюджета в банке (externalId)
     * @return бюджет; если его нет - SinkerException
     */
    public static BudgetInfo findBudgetInfo(IVelnovioDao dao, Long budgetId) throws SinkerException {
        // A null id skips the lookup and fails the same way, with "null" in the message.
        BudgetInfo info = budgetId == null ? null : dao.loadContentRef(budgetId, BudgetInfo.class);
        if (info == null)
            throw new SinkerException(4, Messages.get("BudgetNotFound", String.valueOf(budgetId)));
        return info;
    }
}
