package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт реестра документов зарплатного проекта.
 */
public class SalaryRegistryExportRequest extends AbstractExportRequest {
}
