/*
 * Builds the budget execution report by reusing the cash flow report of CashFlowReportLoader with
 * the "budget" type and no dates. Overriding makeReport makes every report built by this class
 * drop the period and default a null type to BUDGET. loadBudgetReport feeds it a typed request and
 * wraps the resulting header and details into a BudgetReportResponse.
 */
package com.melrinia.sinker;

import __.DataException;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportResponse;
import com.melrinia.sinker.services.impl.report.CashFlowResourceContainer;
import com.melrinia.sinker.util.Messages;

import java.util.Date;

/**
 * Отчет об исполнении бюджета (GET_BUDGET_REPORT): статьи бюджета с лимитами, исполнением и
 * отклонением за весь период бюджета. Параметры - как у отчета ДДС, кроме дат (не учитываются).
 */
public class BudgetReportLoader extends CashFlowReportLoader {

	public static final String BUDGET = "budget";

	@Override
	public CashFlowResourceContainer makeReport(String reportType, IVelnovioDao dao, IVelnovioDao idao, Long budgetId,
			String includeNonBudget, Long[] sectionIds, Date beginDate, Date endDate) throws SinkerException, DataAccessException {
		// The dates are replaced with null whatever the caller passed, so the report covers the
		// whole budget period.
		return super.makeReport(reportType == null ? BUDGET : reportType, dao, idao, budgetId, includeNonBudget, sectionIds, null, null);
	}

	public BudgetReportResponse loadBudgetReport(IVelnovioDao dao, BudgetReportRequest request) throws DataException {
		try {
			CashFlowResourceContainer rc = makeReport(BUDGET, dao, dao, request.getBudgetId(),
					request.isIncludeNonBudget() ? "1" : "0", request.getSectionIds().toArray(new Long[0]), null, null);
			return new BudgetReportResponse(rc.getHeader(), rc.getDetails());
		} catch (SinkerException | RuntimeException e) {
			Handler.writeLog("BudgetReportLoader: " + Messages.get("CanNotGetBudgetReport"), e);
			throw new DataException(Messages.get("CanNotGetBudgetReport"), e);
		}
	}
}
