package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт справочника банковских курсов валют.
 */
public class BankCurrencyRateExportRequest extends AbstractExportRequest {
}
