/*
 * Gives the machine export base the two budget report commands and their entry names. It also
 * supplies the shared budget column titles and its own error message.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Machine export of the cash flow report (GET_CASH_FLOW_REPORT) and the payment calendar
 * (GET_BUDGET_CALENDAR_REPORT), one CSV entry each.
 */
public class MachineExportBudgetCashFlowAndCalendarReports extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        // A LinkedHashMap keeps the cash flow entry before the calendar entry in the zip.
        Map<String, String> reports = new LinkedHashMap<>();
        reports.put("GET_CASH_FLOW_REPORT", "Отчет о движении денежных средств");
        reports.put("GET_BUDGET_CALENDAR_REPORT", "Платежный календарь");
        return reports;
    }

    @Override
    protected Map<String, String> getColumnTitles() {
        // Both reports use these titles. Only-titled mode stays off, so untitled row keys still
        // follow as extra columns.
        return BudgetColumns.TITLES;
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте отчетов ДДС и платежного календаря";
    }
}
