/*
 * Exports one budget item's operations as a single CSV entry. No column titles are supplied, so
 * every row key becomes a column under its own name.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Collections;
import java.util.Map;

/**
 * Machine export of the operations of one budget item (GET_BUDGET_ITEM_OPERATIONS).
 */
public class MachineExportBudgetItemReport extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        // param is not consulted here. The item comes from the string parameters that the base
        // forwards to the command.
        return Collections.singletonMap("GET_BUDGET_ITEM_OPERATIONS", "Операции по статье бюджета");
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте операций по статье бюджета";
    }
}
