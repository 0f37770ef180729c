/*
 * Builds a new ImportDocument with BNF field names from a 1C payment document keyed by Russian
 * field names. Most fields are copied one to one. The payer name, recipient name and payment
 * details fall back to values built by FieldConverterUtils when their main field is empty. The
 * source document is only read.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Адаптер для удобного преобразования информации о платеже.
 */
class PaymentFieldsConverter implements IFieldsConverter
{
    @Override
    public ImportDocument toBNF(ImportDocument document)
    {
        ImportDocument result = new ImportDocument();
        result.put("NUM_DOC", document.get("Номер"));
        result.put("DATE_DOC", document.get("Дата"));
        result.put("AMOUNT", document.get("Сумма"));
        // inn holds the payer's INN here and is later reassigned to the recipient's, so each
        // getName call gets the matching party's INN.
        String inn = document.get("ПлательщикИНН");
        result.put("PAYER_INN", inn);
        String payer1 = document.get("Плательщик1");
            // An empty Плательщик1 gives getName(Плательщик, payer INN); otherwise Плательщик1 is
            // used unchanged.
            result.put("PAYER_NAME", FieldConverterUtils.isEmpty(payer1) ?
                FieldConverterUtils.getName(document.get("Плательщик"), inn) :
                payer1);
        result.put("PAYER_ACCOUNT", document.get("ПлательщикСчет"));
        result.put("PAYER_BANK_BIC", document.get("ПлательщикБИК"));
        result.put("RCPT_ACCOUNT", document.get("ПолучательСчет"));
        // Reassigned before the recipient name is built at the next step.
        inn = document.get("ПолучательИНН");
        result.put("RCPT_INN", inn);
        String rcptName = document.get("Получатель");
        // An empty Получатель gives join over the Получатель fields with count 4; otherwise
        // getName is applied with the recipient's INN.
        result.put("RCPT_NAME",
                   FieldConverterUtils.isEmpty(rcptName) ?
                   FieldConverterUtils.join("Получатель", document, 4) :
                   FieldConverterUtils.getName(rcptName, inn));
        result.put("RCPT_BANK_BIC", document.get("ПолучательБИК"));
        result.put("RCPT_BANK_NAME", document.get("ПолучательБанк1"));
        // The payment type value is passed through capitalized rather than copied directly.
        result.put("PAYMENT_TYPE",
                   FieldConverterUtils.capitalized(document.get("ВидПлатежа")));
        result.put("TYPE_OPER", document.get("ВидОплаты"));
        result.put("QUEUE", document.get("Очередность"));
        result.put("EXPENSE_ITEM", document.get("КодСтатьиБюджета"));
        result.put("CHARGE_CREATOR", document.get("СтатусСоставителя"));
        result.put("KPP", document.get("ПлательщикКПП"));
        result.put("RCPT_KPP", document.get("ПолучательКПП"));
        result.put("CHARGE_KBK", document.get("ПоказательКБК"));
        result.put("CHARGE_OKATO", document.get("ОКАТО"));
        result.put("CHARGE_BASIS", document.get("ПоказательОснования"));
        result.put("CHARGE_PERIOD", document.get("ПоказательПериода"));
        result.put("CHARGE_NUM_DOC", document.get("ПоказательНомера"));
        result.put("CHARGE_DATE_DOC", document.get("ПоказательДаты"));
        result.put("CHARGE_TYPE", document.get("ПоказательТипа"));
        result.put("TERM", document.get("СрокПлатежа"));
        result.put("CODE", document.get("Код"));
        String paymentDetails = document.get("НазначениеПлатежа");
        // An empty НазначениеПлатежа falls back to join with count 6; otherwise the text is used
        // as it stands.
        result.put("PAYMENT_DETAILS", FieldConverterUtils.isEmpty(paymentDetails) ?
                                                            FieldConverterUtils.join("НазначениеПлатежа", document, 6) :
                                                            paymentDetails);
        result.put("CLIENT_COMMENTS", document.get("КомментарийКлиента"));
        result.put("CODE_PURPOSE", document.get("КодНазПлатежа"));
        return result;
    }
}
