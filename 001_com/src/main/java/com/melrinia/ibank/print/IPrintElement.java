package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;
import com.melrinia.ibank.print.util.JasperFormInfo;

import java.util.Collections;
import java.util.Locale;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Печатный элемент отчета для IBank.
 * Интерфейс для формирования содержимого печатной формы.
 *
 *
 */
public interface IPrintElement {

    /**
     * Получить идентификатор печатной формы.
     * Значение идентификатора используется для определения
     * шаблона отчета.
     *
     * @return идентификатор печатной формы
     */
    String getFormId();

    /**
     * Получить соответствующий печатный элемент для реализации отчета.
     * Метод переопределяется в зависимости от типа источника данных для формирования отчета.
     *
     * @return Jasper Data Source, содержащий подготовленный Map
     */
    default JRDataSource createJrDataSource(PreparerData preparerData) {
        // The single prepared map becomes a one-record data source, so the template sees exactly
        // one row.
        return new JRMapCollectionDataSource(Collections.singleton(preparerData.getPreparedMap()));
    }


    /**
     * Определяет ресурс и информацию о печатном элементе отчета согласно локали формы.
     * Используется для загрузки jasper-ресурсов шаблонов.
     * <p>
     * Для локализованных форм используется локаль печати,
     * для нелокализованных - русская локаль
     *
     * @param exportService сервис генерации документа
     * @param attr          контейнер с информацией о jasper-формах
     * @return информация о ресурсе для печатного элемента отчета
     */
    default PrintResourcesInfo getPrintFormInfo(IExportService exportService, AbstractJasperFormContainer attr) {
        // Non-localized forms always use the Russian locale whatever the print locale. The chosen
        // locale drives both the template lookup and the returned info, so the two stay
        // consistent.
        Locale formLocale = Util.isFormLocalized(getFormId()) ? exportService.getPrintLocale() : Util.RU_LOCALE;
        JasperFormInfo jasperFormInfo = attr.getJasperFormInfo(getFormId(), formLocale);
        return new PrintResourcesInfo(jasperFormInfo.getEntityName(), jasperFormInfo.getFormName(), formLocale);
    }

    /**
     * Собственное имя файла печатного элемента.
     *
     * @param locale локализация клиента
     *
     * @return Имя файла или null, если собственного имени нет
     */
    default String getFileName(Locale locale) {
        // Null means the element has no file name of its own.
        return null;
    }
}
