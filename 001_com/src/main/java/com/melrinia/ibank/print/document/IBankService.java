package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Date;

/**
 * Интерфейс для дополнительных методов класса {@link IExportService} для печати документов
 */
public interface IBankService {
    /**
     * The correspondent account and the BIC are resolved per document.
     */
    String getBankCorrAcc(InfExportDocument infExportDocument);

    String getBicCode(InfExportDocument infExportDocument);

    /**
     * Bank data as of the given date for the given id.
     */
    InfBank getBankInfoFromHistory(Date date, Long id);

    /**
     * Marked deprecated. The other methods give bank data by date and id, by BIC, by name argument
     * or by branch id.
     */
    @Deprecated
    InfBank getBankInfoFromRef(InfExportDocument infExportDocument);

    InfBank getBankInfoByName(String bicCode);

    InfBank getBankInfoFromBanksByBic(String bicCode);

    InfBank getBankInfoFromInitAsByBic(String bicCode);

    /**
     * Возвращает информацию о банке по его id.
     *
     * @param id  идентификатор банка.
     * @return данные о банке.
     */
    InfBank getBankInfoByBranchId(long id);
}
