package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Date;
import java.util.Map;

/**
 * Подготовщик данных из порции бизнес-данных для шаблонов печатных форм
 * "Заявление на снятие с контроля сделки".
 */
public class CurmContractRemovalContentPreparer extends CurrencyMonitoringContentPreparer {

    /**
     * Sets IS_6062U for the form template from the document date alone.
     */
    @Override
    void prepareSpecificData(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
        Date dateDoc = DateExportUtils.parseDate(bufData.getValueByName("DATE_DOC"));
        // The comparison is inclusive: a document dated exactly START_DATE_6062U_2 already gets
        // IS_6062U = true, and any later date does too.
        params.put("IS_6062U", !dateDoc.before(Util.START_DATE_6062U_2));
    }
}
