/*
 * Maps one 1C-format payment request onto the import core's keys, reading from the document
 * returned by ImportUtils.makeCaseInsensitiveContent and filling a new ImportDocument. Fields are
 * copied unchanged except the capitalized payment type, the purpose with its join fallback, and
 * the acceptance term.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

class PaymentRequestFieldsConverter implements IFieldsConverter {

    @Override
    public ImportDocument toBNF(ImportDocument doc) {
        ImportDocument content = ImportUtils.makeCaseInsensitiveContent(doc);
        ImportDocument result = new ImportDocument();
        result.put("NUM_DOC", content.get("Номер"));
        result.put("DATE_DOC", content.get("Дата"));
        result.put("AMOUNT", content.get("Сумма"));
        result.put("PAYER_ACCOUNT", content.get("ПлательщикСчет"));
        result.put("PAYER_INN", content.get("ПлательщикИНН"));
        result.put("PAYER_BANK_BIC", content.get("ПлательщикБИК"));
        // Party names come straight from Плательщик1 and Получатель1 with no fallback, so an empty
        // or absent value stays that way in the result.
        result.put("PAYER_NAME", content.get("Плательщик1"));
        result.put("RCPT_ACCOUNT", content.get("ПолучательСчет"));
        result.put("RCPT_INN", content.get("ПолучательИНН"));
        result.put("RCPT_NAME", content.get("Получатель1"));
        result.put("RCPT_BANK_BIC", content.get("ПолучательБИК"));
        result.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(content.get("ВидПлатежа")));
        result.put("TYPE_OPER", content.get("ВидОплаты"));
        result.put("QUEUE", content.get("Очередность"));
        String purpose = content.get("НазначениеПлатежа");
        result.put("PAYMENT_REQUEST_DETAILS", FieldConverterUtils.isEmpty(purpose)
                ? FieldConverterUtils.join("НазначениеПлатежа", content, 6) : purpose);
        result.put("CODE", content.get("Код"));
        String termAccept = content.get("СрокАкцепта");
        // Only the exact text "0" is blanked: a term of "0" yields "", while any other value, null
        // included, is stored as read.
        result.put("TERM_ACCEPT", "0".equals(termAccept) ? "" : termAccept);
        result.put("CONDITION_PAY_TYPE", content.get("УсловиеОплаты1"));
        result.put("DOCUMENTS_DATE", content.get("ДатаОтсылкиДок"));
        result.put("CLIENT_COMMENTS", content.get("КомментарийКлиента"));
        return result;
    }

}
