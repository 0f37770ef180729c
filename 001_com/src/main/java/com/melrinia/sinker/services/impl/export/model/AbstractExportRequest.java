/*
 * Base for export requests. Every subclass inherits the format and data query parameters with
 * their validation annotations, which mark the format as required and the data as non-empty, and
 * adds only fields of its own.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;

/**
 * Общие параметры запроса на экспорт: формат результата и данные экспорта (JSON-строка,
 * разбираемая обработчиком конкретного вида экспорта).
 */
public abstract class AbstractExportRequest {

    /**
     * Формат экспорта.
     */
    @QueryParam("exportType")
    @NotNull(message = "Не указан формат экспорта")
    private ExporterType exportType;

    /**
     * Данные экспорта в формате JSON.
     */
    @QueryParam("data")
    @NotEmpty(message = "Отсутствуют данные для экспорта")
    private String data;

    public ExporterType getExportType() {
        return exportType;
    }

    /**
     * Returned as the raw JSON text; parsing it into the data class for one kind of export is left
     * to the caller.
     */
    public String getData() {
        return data;
    }
}
