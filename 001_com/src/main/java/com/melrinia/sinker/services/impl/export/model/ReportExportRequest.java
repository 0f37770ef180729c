package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт отчета.
 */
public class ReportExportRequest extends AbstractExportRequest {
}
