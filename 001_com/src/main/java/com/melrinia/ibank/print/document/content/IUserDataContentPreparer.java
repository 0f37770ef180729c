package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.IUserInfoPreparer;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Специализация {@link IUserInfoPreparer}, использующая в качестве входного параметра данные пользовального документа.
 *
 */
public interface IUserDataContentPreparer extends IUserInfoPreparer<InfExportDocument> {

    /**
     * Формирует данные содержимого документа.
     * @param service - {@link IExportService} реализация для взаимодействия с БД
     * @param document - {@link InfExportDocument} данные документа.
     * @param content - {@link Map} уже сформированные данные документа для дополнения.
     */
    @Override
    void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content);

    /**
     * Формирует данные содержимого отзыва документа.
     * @param service - {@link IExportService} реализация для взаимодействия с БД
     * @param document - {@link InfExportDocument} данные документа
     * @param content - {@link Map} уже сформированные данные документа для дополнения
     */
    default void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
    }

}
