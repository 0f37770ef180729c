package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.Map;

/**
 * Формирование содержимого печатной формы для отчета на базе списка элементов.
 *
 * <pre>
 *     Данные каждого элемента списка готовятся в
 *     {@link #prepareListElement(IExportService, Object, Map, Map)},
 *     параметры всего отчета дополняются в
 *     {@link #prepareReportParam(IExportService, Object, Map)}.
 * </pre>
 */
public interface IListPreparer<T, ListElementType> {

    /**
     * Дополнить параметры отчета.
     *
     * @param exportService
     *            сервис генерации отчета
     * @param printElement
     *            печатный элемент отчета
     * @param data
     *            текущие данные отчета
     */
    default void prepareReportParam(IExportService exportService, T printElement, Map<String, Object> data) {}

    /**
     * Подготовить данные для строки отчета.
     *
     * @param exportService
     *            сервис генерации отчета
     * @param contextObject
     *            элемент списка
     * @param data
     *            текущие данные для элемента
     * @param reportData
     *            данные отчета
     */
    void prepareListElement(IExportService exportService, ListElementType contextObject, Map<String, Object> data,
                            Map<String, Object> reportData);


}
