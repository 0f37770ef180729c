package com.melrinia.ibank.print;

import com.melrinia.ibank.print.components.ExecutionType;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;

import java.util.Date;

/**
 * Интерфейс для работы со штампом банка
 */
public interface IBankStampElement  extends ICommonStamp {

    /**
     * Возвращает статус штампа
     * @return статус штампа
     */
    StampStatus getStampStatus();

    /**
     * null means no execution type is given.
     */
    default ExecutionType getExecutionType() {
        return null;
    }

    /**
     * Информация о банке на дату.
     * @param exportService экземпляр {@link IExportService}.
     * @param date дата
     * @return информация о банке
     */
    InfBank getBankInfo(IExportService exportService, Date date);

    /**
     * Флаг указывающий нужен ли штамп Банка
     * @return Если <code>true</code> необходимо получить информацию о Банке,
     * в противном случае <code>false</code>.
     */
    boolean isNeedBankStamp();

    /**
     * Информация о владельце ключа.
     * @param exportService экземпляр {@link IExportService}.
     * @return информация о владельце ключа
     */
    String getOwnerKeyInf(IExportService exportService);

    default Date getStampDate(IExportService exportService) {
        // null unless an implementation supplies a stamp date.
        return null;
    }


    /**
     *
     * @return признак локализации формы
     */
    default Boolean isLocalized(){
      // Depends only on getFormId() from ICommonStamp. The result is a boxed Boolean.
      return   Util.isFormLocalized(getFormId());
    }
}
