package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.Map;

/**
 * Подготовщик данных для реализации печатного элемента отчета
 *
 */
public interface IUserInfoPreparer<T extends IPrintElement> {

    /**
     * Подготовить данные для элемента отчета.
     *
     * @param exportService  сервис генерации печатной формы
     * @param contextObject  печатный элемент отчета
     * @param data           подготовленные данные (на основе contextObject) для
     *                       передачи в генератор отчетов
     */
    void prepareContent(IExportService exportService, T contextObject,
                        Map<String, Object> data) throws Exception;
}
