/*
 * Carries the request for a thesaurus print form and, once loaded, its rows. The thesaurus type
 * serves both as the form id and as the key passed to the content query. Filters and sort fields
 * are fixed at construction, while content is filled later through setContent and is what
 * getFileName reads.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.IPrintListElement;
import com.melrinia.ibank.print.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Данные печатной формы тезауруса
 *
 */
public class ThesaurusPrintElement implements IPrintListElement {

    private final String thesaurusType;
    private final Map<String, String> fieldValues;
    private final String[] sortFields;
    private List<Map<String, String>> content;

    ThesaurusPrintElement(String thesaurusType, Map<String, String> fieldValues, String[] sortFields) {
        this.thesaurusType = thesaurusType;
        this.fieldValues = fieldValues;
        this.sortFields = sortFields;
    }

    @Override
    public String getFormId() {
        return thesaurusType;
    }

    public Map<String, String> getFieldValues() {
        return fieldValues;
    }

    @Override
    public String getFileName(Locale locale) {
        // Only the first row is used, so content must be set and non-empty before this call;
        // otherwise the get throws.
        Map<String, String> firstRow = content.get(0);
        switch (thesaurusType) {
            case "sbp_invoice_ref": return getSbpInvoiceFileName(locale, firstRow);
            case "sbp_qr_code_ref": return getSbpQrCodeFileName(locale, firstRow);
        }
        // Thesaurus types other than the two SBP ones get no file name.
        return null;
    }

    private String getSbpInvoiceFileName(Locale locale, Map<String, String> row) {
        return Util.getLocalizedMessage("exportSbpInvoiceTitle", locale,
                row.get("num_doc"), row.get("date_doc"));
    }

    private String getSbpQrCodeFileName(Locale locale, Map<String, String> row) {
        StringBuilder sbp = new StringBuilder();

        String amount = row.get("amount");
        // With a non-blank amount, the title includes the merchant, the amount and a ruble label.
        // Otherwise a message key without the amount is used, so an empty amount is never printed.
        if (Util.isNotBlank(amount)) {
            sbp.append(Util.getLocalizedMessage("exportSbpQrCodeTitle", locale,
                row.get("merchant_name"),  amount, "руб"));
        } else {
            sbp.append(Util.getLocalizedMessage("exportSbpQrCodeTitleNoAmount", locale,
                    row.get("merchant_name")));
        }
        return sbp.toString();
    }

    public String[] getSortFields() {
        return sortFields;
    }

    public List<Map<String, String>> getContent() {
        return content;
    }

    public void setContent(List<Map<String, String>> content) {
        this.content = content;
    }
}
