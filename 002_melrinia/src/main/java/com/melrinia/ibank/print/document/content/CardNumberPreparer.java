/*
 * Replaces payer and recipient card numbers already in the print values with masked forms.
 * Document metadata maps the CARD_NUMBER and RCPT_CARD_NUMBER roles to actual field names. A role
 * missing from metadata or a null value leaves the field untouched, and values must be strings. It
 * runs right after the shared component in the standard user-data chain.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Класс для маскирования номеров платежных карт.
 */
public class CardNumberPreparer  implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) {
        InfDocumentMeta meta = doc.getMeta();
        // The same metadata name check repeats below for the recipient card number.
        if (meta.hasFieldNameByMeta("CARD_NUMBER")) {
            String fieldName = meta.getFieldNameByMeta("CARD_NUMBER");
            if (resultValues.get(fieldName) != null) {
                resultValues.put(fieldName, Util.maskCardNumber((String) resultValues.get(fieldName)));
            }
        }
        if (meta.hasFieldNameByMeta("RCPT_CARD_NUMBER")) {
            String fieldName = meta.getFieldNameByMeta("RCPT_CARD_NUMBER");
            if (resultValues.get(fieldName) != null) {
                resultValues.put(fieldName, Util.maskCardNumber((String) resultValues.get(fieldName)));
            }
        }
    }
}
