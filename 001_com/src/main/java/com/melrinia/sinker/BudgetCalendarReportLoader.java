/*
 * Variant of the cash flow report in which each item's limit is scaled to the report period.
 * makeReport defaults the report type to budget_calendar and passes the client DAO in both DAO
 * slots. getLimitAmount takes the parent's limit and multiplies it by the share of the budget's
 * working days that fall in the report period.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.report.CashFlowResourceContainer;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * Платежный календарь (GET_BUDGET_CALENDAR_REPORT): отчет ДДС, в котором лимит статьи приходится
 * на период отчета пропорционально числу рабочих дней периода среди рабочих дней бюджета.
 */
public class BudgetCalendarReportLoader extends CashFlowReportLoader {

	public static final String BUDGET_CALENDAR = "budget_calendar";

	/**
	 * Лимиты считаются по бюджету клиента, поэтому вместо рабочей базы передается база клиента.
	 */
	@Override
	public CashFlowResourceContainer makeReport(String reportType, IVelnovioDao dao, IVelnovioDao idao, Long budgetId,
			String includeNonBudget, Long[] sectionIds, Date beginDate, Date endDate) throws SinkerException, DataAccessException {
		return super.makeReport(reportType == null ? BUDGET_CALENDAR : reportType, dao, dao, budgetId, includeNonBudget, sectionIds, beginDate, endDate);
	}

	@Override
	protected BigDecimal getLimitAmount(IVelnovioDao dao, BudgetItemInfo budgetItem, Date beginDate, Date endDate) throws DataAccessException {
		// A null parent limit is reported as zero, and no budget lookup is made.
		BigDecimal limit = super.getLimitAmount(dao, budgetItem, beginDate, endDate);
		if (limit == null)
			return BigDecimal.ZERO;
		try {
			BudgetInfo budget = BudgetUtils.findBudgetInfo(dao, (Long) budgetItem.getValue("BUDGET_ID"));
			// Both working-day counts move their start date back one day before calling
			// getWorkDaysCount. Because the budget and period counts are taken the same way, their
			// ratio stays consistent.
			int budgetDays = HolidaysCalendar.getWorkDaysCount(DateUtils.addDays((Date) budget.getValue("BEGIN_DATE"), -1),
					(Date) budget.getValue("END_DATE"));
			// If the budget has no working days, the full limit is returned, which avoids division
			// by zero.
			if (budgetDays == 0)
				return limit;
			int periodDays = HolidaysCalendar.getWorkDaysCount(DateUtils.addDays(beginDate, -1), endDate);
			// For example, a limit of 3000 with 5 working days in the period and 20 in the budget
			// gives 3000 × 5 / 20 = 750.00, rounded half-up to two places.
			return limit.multiply(BigDecimal.valueOf(periodDays)).divide(BigDecimal.valueOf(budgetDays), 2, RoundingMode.HALF_UP);
		} catch (SinkerException e) {
			// A SinkerException from the budget lookup or the calendar is rethrown as
			// DataAccessException with the same message, to fit the overridden signature.
			throw new DataAccessException(e.getMessage(), e);
		}
	}
}
