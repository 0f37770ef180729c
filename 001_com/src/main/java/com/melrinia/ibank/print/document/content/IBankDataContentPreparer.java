package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.IBankInfoPreparer;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Специализация {@link IBankInfoPreparer}, использующая в качестве входного параметра данные банковского документа.
 *
 */
public interface IBankDataContentPreparer extends IBankInfoPreparer<InfExportDocument> {

    /**
     * Формирует данные содержимого документа.
     * @param service - {@link IExportService} реализация для взаимодействия с БД
     * @param document - {@link InfExportDocument} данные документа.
     * @param content - {@link Map} уже сформированные данные документа для дополнения.
     */
    @Override
    void prepareContent(IExportService service, InfExportDocument document,
                               Map<String, Object> content) throws Exception;

}
