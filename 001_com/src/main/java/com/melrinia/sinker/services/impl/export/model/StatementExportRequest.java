package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт выписки.
 */
public class StatementExportRequest extends AbstractExportRequest {
}
