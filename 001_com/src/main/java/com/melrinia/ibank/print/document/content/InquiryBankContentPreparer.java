/*
 * Adds inquiry print settings on top of CurrencyMonitoringContentPreparer, which supplies
 * getSignStatusProperty and prepareSpecificData as hooks. The empty-row mode, sign printing and
 * the date and delivery marks all come from system properties.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class InquiryBankContentPreparer extends CurrencyMonitoringContentPreparer {
    private static final String DOCUMENTS_INQUIRIES_PRINT_SIGN = "documents.inquiries.print_sign";
    private static final String SYS_PROP_PRINT_DATE_MARK = "documents.inquiries.print_date_mark";
    private static final String SYS_PROP_PRINT_DELIVERY_MARK = "documents.inquiries.delivery_mark";

    @Override
    String getSignStatusProperty() {
        // Property key for the bank acceptance state, used by the base class.
        return "documents.inquiry.bank_acceptance_state";
    }

    @Override
    void prepareSpecificData(IExportService service, InfExportDocument document, Map<String, Object> content) {
        boolean isBankEmployer = service.isBankEmployer();

        // Defaults to "always" when the property is unset.
        content.put("PRINT_EMPTY_ROW", service.getSystemProperty("documents.inquiry.print_empty_row", "always"));

        content.put("PRINT_SIGN", service.getSystemProperty(DOCUMENTS_INQUIRIES_PRINT_SIGN));
        // Отметки о дате и о доставке печатаются только для сотрудника банка
        content.put("PRINT_DATE_MARK",
                isBankEmployer && service.getBooleanSystemProperty(SYS_PROP_PRINT_DATE_MARK, false));
        // Both marks check the employee flag first, so for other users the property is never read.
        content.put("PRINT_DELIVERY_MARK",
                isBankEmployer && service.getBooleanSystemProperty(SYS_PROP_PRINT_DELIVERY_MARK, false));
    }
}
