package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.List;

/**
 * Интерфейс общего параметра, определяющего печатный элемент, имеющий подписи.
 */
public interface ICommonStamp extends IPrintElement {

    /**
     *  Ресурс, определяющий результаты проверки.
     *
     * @return ресурс на языке клиента.
     */
    String getSignRes(IExportService exportService);

    /**
     * Получить информацию о подписантах для печати.
     *
     * @return  список с данными о подписантах.
     */
    List<SignerInfo> getSigners(IExportService exportService);

}
