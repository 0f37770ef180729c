package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры запроса на экспорт реестра платежных поручений.
 */
public class PaymentListExportRequest extends AbstractExportRequest {
}
