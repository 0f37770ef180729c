/*
 * Parsed data of a report export: a report type name and a string map of build parameters. Nothing
 * here checks the type or the parameter names.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Данные экспорта отчета: тип отчета (например, "overturns") и параметры его построения.
 */
public class ReportExportData {
    private String reportType;
    private Map<String, String> params;

    public String getReportType() {
        return reportType;
    }

    /**
     * Параметры отчета в виде имя - значение; null, если не переданы.
     */
    public Map<String, String> getParams() {
        return params;
    }
}
