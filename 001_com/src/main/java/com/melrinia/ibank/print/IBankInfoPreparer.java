package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.Map;

/**
 * Расширение, добавляющее возможность автоматически подгрузить инфу по банкам.
 * Используйте {@link #isNeededToPrepare(IExportService, IPrintElement)} указывать когда инфа нужна и 
 * {@link #prepareContent(IExportService,IPrintElement,Map)} для подгрузки.
 * @param <T> тип объекта для проверки.
 */
public interface IBankInfoPreparer<T extends IPrintElement> {
    /**
     * @param exportService экземпляр текущего {@link IExportService}.
     * @param current текущий объект для проверки необходимости в подгрузке инфы.
     * @return <code>true</code> если подгрузка нужна, иначе <code>false</code>.
     */
    boolean isNeededToPrepare(IExportService exportService, T current);

    /**
     * @param exportService экземпляр текущего {@link IExportService}.
     * @param current текущий объект, которому нужно подгрузить инфу.
     * @param paramsMap текущий {@link Map} для загрузки {@link com.melrinia.ibank.print.document.data.InfBank}'ов.
     * @throws Exception ошибка при подгрузке
     */
    void prepareContent(IExportService exportService, T current, Map<String, Object> paramsMap) throws Exception;
}
