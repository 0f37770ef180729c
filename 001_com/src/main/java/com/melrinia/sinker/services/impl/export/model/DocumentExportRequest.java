/*
 * Adds a locale, a print flag and a filter id to the common export parameters, each bound from its
 * own query parameter.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.sinker.services.rest.QueryParam;

/**
 * Параметры запроса на экспорт документов: данные - массив запросов на печать документов.
 */
public class DocumentExportRequest extends AbstractExportRequest {

    /**
     * Локаль печатной формы.
     */
    @QueryParam("locale")
    private String locale;

    /**
     * Признак печати (иначе - сохранение в файл).
     */
    @QueryParam("print")
    private boolean print;

    /**
     * Идентификатор фильтра списка документов.
     */
    @QueryParam("filterId")
    private String filterId;

    /**
     * Locale and filter id carry no validation annotation, so either may be null.
     */
    public String getLocale() {
        return locale;
    }

    /**
     * The flag is primitive, so when the parameter is absent it reads false and the result is
     * saved to a file.
     */
    public boolean isPrint() {
        return print;
    }

    public String getFilterId() {
        return filterId;
    }
}
