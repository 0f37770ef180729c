package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт документов из выписки.
 */
public class OperationDocumentExportRequest extends AbstractExportRequest {
}
