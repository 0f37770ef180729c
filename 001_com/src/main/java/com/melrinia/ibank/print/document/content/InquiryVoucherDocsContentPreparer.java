/*
 * Extends CurrencyMonitoringContentPreparer with print flags for an inquiry that has payment
 * documents attached. prepareSpecificData reads display settings from system properties and parses
 * DATE_DOC to choose which instruction's layout applies. For bank employees it also adds how the
 * document is to be delivered. Exactly one of IS_OLD, IS_138_I, IS_181_I and IS_6062U ends up
 * true.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Класс для добавления дополнительных данных в контекст шаблона запроса с прилагаемыми расчетными документами.
 */
public class InquiryVoucherDocsContentPreparer extends CurrencyMonitoringContentPreparer {
    private static final String INQUIRY_VOUCHER_DOCS_VOUCHER_NUM = "documents.inquiry_voucher_docs.voucher_num";
    private static final String INQUIRY_VOUCHER_DOCS_EXTRA_FIELDS = "documents.inquiry_voucher_docs.extra_fields";
    /**
     * Both transfer-method constants are matched case-insensitively against the document's
     * DOC_TRANSFER_METHOD.
     */
    private static final String SPECIAL_DOC_TRANSFER_METHOD = "Передача под расписку лицу, действующему по доверенности";
    private static final String SENT_BY_POST_TRANSFER_METHOD =
            "Заказным почтовым отправлением с уведомлением о вручении по адресу:";
    private static final String DOCUMENTS_INQUIRIES_PRINT_SIGN = "documents.inquiries.print_sign";
    private static final String SYS_PROP_PRINT_DATE_MARK = "documents.inquiries.print_date_mark";
    private static final String SYS_PROP_PRINT_DELIVERY_MARK = "documents.inquiries.delivery_mark";
    // Инструкция 181-и
    private static final Date START_DATE_181_I;

    static {
        Calendar sc = Calendar.getInstance();
        // clear() first zeroes every field, so the cutoff carries no time of day; Calendar months
        // are zero-based, so 2 is the third month.
        sc.clear();
        sc.set(2018, 2, 1);
        START_DATE_181_I = sc.getTime();
    }


    @Override
    void prepareSpecificData(IExportService service, InfExportDocument document, Map<String, Object> content) {
        // Номер перевода
        content.put("IS_PRINT_VOUCHER_NUM", service.getBooleanSystemProperty(INQUIRY_VOUCHER_DOCS_VOUCHER_NUM, false));
        // Примечание
        String extraFields = service.getSystemProperty(INQUIRY_VOUCHER_DOCS_EXTRA_FIELDS);
        boolean isExtraFieldsNotEmpty = !Util.isEmpty(extraFields);

        // contains is a substring test on the property value; the note prints only when that value
        // mentions "note" and ADDED_INFO is not empty.
        content.put("IS_PRINT_NOTE", isExtraFieldsNotEmpty
                && extraFields.contains("note")
                && !Util.isEmpty(document.getValueByName("ADDED_INFO")));

        // Определение инструкции, по которой формируется документ:
        //  181-и - дата документа не задана или не раньше START_DATE_181_I;
        // 6062-у - дата документа (или текущее время) не раньше START_DATE_6062U_2;
        //  иначе 138-и при наличии признака исправления, 134-и без него
        boolean is181i;
        Date dateDoc = null;

        String date = document.getValueByName("DATE_DOC"); // Дата документа
        // dateDoc is assigned inside the condition, so it stays null only when DATE_DOC is absent;
        // a date that is present but unparseable aborts with an exception.
        if ((date != null) && ((dateDoc = DateExportUtils.parseDate(date)) == null)) {
            throw service.createException("Неверный формат даты документа");
        }

        // The null check short-circuits, so dateDoc is never dereferenced when there is no date.
        is181i = (date == null) || (dateDoc.before(START_DATE_181_I) == false);
        // Без даты документа используется текущее время
        boolean is6062u = (dateDoc == null ? service.getCurrentTime() : dateDoc).before(Util.START_DATE_6062U_2) == false;

        String corInd = document.getValueByName("CORRECTION_INDICATOR");
        // These two apply only when neither newer instruction does, and the correction indicator
        // picks between them.
        boolean is138i = (is6062u == false && is181i == false) && (corInd != null);
        boolean is134i = (is6062u == false && is181i == false) && (corInd == null);

        content.put("IS_OLD", is134i);
        content.put("IS_138_I", is138i);
        // The 6062-у check wins: a date past both cutoffs sets IS_6062U and clears IS_181_I, even
        // though is181i is true.
        content.put("IS_181_I", is181i == true && is6062u == false);
        content.put("IS_6062U", is6062u);

        boolean isBankEmployer = service.isBankEmployer();

        // For other users, none of the transfer-method keys is written to content.
        if (isBankEmployer) {
            // Способ передачи документа
            String docTransferMethod = (String) document.get("DOC_TRANSFER_METHOD");
            content.put("IS_SENT_BY_POST", SENT_BY_POST_TRANSFER_METHOD.equalsIgnoreCase(docTransferMethod));

            // Печать способа передачи документа
            content.put("IS_PRINT_DOC_TRANSFER_METHOD", isExtraFieldsNotEmpty
                    && extraFields.contains("doc_transfer_method"));

            // For any method other than the power-of-attorney hand-over, the transfer address is
            // appended after a space.
            if (!SPECIAL_DOC_TRANSFER_METHOD.equalsIgnoreCase(docTransferMethod)) {
                String specDocTransfer = document.getValueByName("DOC_TRANSFER_ADDRESS");
                docTransferMethod += " " + Util.defaultString(specDocTransfer);
            }
            content.put("DOC_TRANSFER_METHOD", docTransferMethod);
        }

        content.put("PRINT_EMPTY_ROW",
                service.getSystemProperty("documents.inquiry_voucher_docs.print_empty_row", "always"));

        content.put("PRINT_SIGN", service.getSystemProperty(DOCUMENTS_INQUIRIES_PRINT_SIGN));
        // Отметки о дате и о доставке печатаются только для сотрудника банка
        content.put("PRINT_DATE_MARK",
                isBankEmployer && service.getBooleanSystemProperty(SYS_PROP_PRINT_DATE_MARK, false));
        content.put("PRINT_DELIVERY_MARK",
                isBankEmployer && service.getBooleanSystemProperty(SYS_PROP_PRINT_DELIVERY_MARK, false));
    }


}
