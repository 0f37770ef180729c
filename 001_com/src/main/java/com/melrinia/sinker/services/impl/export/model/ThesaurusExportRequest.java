package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт справочника.
 */
public class ThesaurusExportRequest extends AbstractExportRequest {
}
