package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.PreparerData;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Интерфейс для формирования содержимого печатной формы, представляющей собой список документов.
 *
 *
 */
public interface IPrintListElement extends IPrintElement {

    /**
     * Получить список печатных элементов отчета для реализации отчета из списка.
     *
     * @return источник данных (Jasper Data Source), содержащий подготовленные Map'ы
     */
    @Override
    default JRDataSource createJrDataSource(PreparerData preparerData) {
        // Each prepared list element map becomes one report row; the single prepared map is not
        // used here.
        return  new JRMapCollectionDataSource(preparerData.getListPrintElements());
    }
}
