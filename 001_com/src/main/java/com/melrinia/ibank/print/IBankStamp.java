package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.Date;

/**
 * Интерфейс для блока с подписью "Подпись Банка".
 * @see ICommonStamp
 */
public interface IBankStamp extends ICommonStamp {
    /**
     * Флаг необходимости подготовки штампа Банка.
     * @return <b>true</b> если штамп надо добавить.
     */
    boolean isNeedPrepareIbankStamp();

    /**
     * Дата подписи.
     * @param exportService экземпляр {@link IExportService}.
     * @return дата подписи.
     */
    Date getSignTs(IExportService exportService);

    /**
     * Номер документа в АБС.
     * @return номер документа в АБС.
     */
    String getDocId();

    /**
     * Печать штампа третьей подписи в Базовом штампе
     * @param exportService экземпляр {@link IExportService}.
     * @return признак печатать (третью подпись) в документе или нет
     */
    default boolean isPrintThirdSignNeeded(IExportService exportService) {
        // The third signature is left out of the base stamp unless an implementation overrides
        // this.
        return false;
    }
}
