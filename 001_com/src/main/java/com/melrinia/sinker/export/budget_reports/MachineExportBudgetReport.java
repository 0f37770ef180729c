/*
 * Exports the budget execution report as one CSV entry. The file also defines BudgetColumns, the
 * title map that this export shares with the cash flow and calendar export in the same package.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.sinker.CashFlowReportLoader;
import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Machine export of the budget execution report (GET_BUDGET_REPORT).
 */
public class MachineExportBudgetReport extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        return Collections.singletonMap("GET_BUDGET_REPORT", "Отчет об исполнении бюджета");
    }

    @Override
    protected Map<String, String> getColumnTitles() {
        // The titled columns come first in the CSV, and any untitled row keys follow them.
        return BudgetColumns.TITLES;
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте отчета об исполнении бюджета";
    }
}

/**
 * Titles of the budget item columns that the budget loaders share with CashFlowReportLoader.
 */
final class BudgetColumns {
    /**
     * A single map instance, filled once when the class loads and returned as is by both budget
     * exports. Its put order is the column order.
     */
    static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        // The keys are CashFlowReportLoader's constants, so the titles line up with the row keys
        // that the loader produces.
        TITLES.put(CashFlowReportLoader.CODE, "Код статьи");
        TITLES.put(CashFlowReportLoader.DESCRIPTION, "Наименование статьи");
        TITLES.put(CashFlowReportLoader.SECTION_NAME, "Раздел");
        TITLES.put(CashFlowReportLoader.SUM_LIMIT, "Лимит");
        TITLES.put(CashFlowReportLoader.SUM_FACT, "Исполнено");
        TITLES.put(CashFlowReportLoader.SUM_DEVIATION, "Отклонение");
    }

    /**
     * The private constructor means no instances are made; the class only holds the map.
     */
    private BudgetColumns() {
    }
}
