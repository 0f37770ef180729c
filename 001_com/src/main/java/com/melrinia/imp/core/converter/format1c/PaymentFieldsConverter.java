/*
 * Maps one 1C-format payment order onto the import core's payment keys, reading every field from
 * the document returned by ImportUtils.makeCaseInsensitiveContent and writing into a new
 * ImportDocument. Most fields are copied unchanged; the payer name, recipient name and payment
 * purpose choose between a direct value and a FieldConverterUtils fallback, and the payment type
 * is stored capitalized.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

class PaymentFieldsConverter implements IFieldsConverter {

    @Override
    public ImportDocument toBNF(ImportDocument doc) {
        ImportDocument content = ImportUtils.makeCaseInsensitiveContent(doc);

        ImportDocument result = new ImportDocument();
        result.put("NUM_DOC", content.get("Номер"));
        // The date stays in its 1C form, unlike OpersFieldsConverter, which converts its dates
        // with date1CtoIbank.
        result.put("DATE_DOC", content.get("Дата"));
        result.put("AMOUNT", content.get("Сумма"));
        String payInn = content.get("ПлательщикИНН");
        result.put("PAYER_INN", payInn);
        // Если поле Плательщик1 пустое, имя плательщика строится из поля Плательщик и ИНН
        String longName = content.get("Плательщик1");
        result.put("PAYER_NAME", FieldConverterUtils.isEmpty(longName)
                ? FieldConverterUtils.getName(content.get("Плательщик"), payInn) : longName);
        result.put("PAYER_ACCOUNT", content.get("ПлательщикСчет"));
        result.put("PAYER_BANK_BIC", content.get("ПлательщикБИК"));
        result.put("RCPT_ACCOUNT", content.get("ПолучательСчет"));
        String rcptInn = content.get("ПолучательИНН");
        result.put("RCPT_INN", rcptInn);
        String rcptName = content.get("Получатель");
        // The check runs on Получатель itself: when it is empty the name comes from join over the
        // Получатель key with 4, otherwise Получатель is passed with the recipient INN to getName,
        // so unlike the payer branch a non-empty name is never stored alone.
        result.put("RCPT_NAME", FieldConverterUtils.isEmpty(rcptName)
                ? FieldConverterUtils.join("Получатель", content, 4) : FieldConverterUtils.getName(rcptName, rcptInn));
        result.put("RCPT_BANK_BIC", content.get("ПолучательБИК"));
        result.put("RCPT_BANK_NAME", content.get("ПолучательБанк1"));
        result.put("RCPT_BANK_ACC", content.get("ПолучательКорсчет"));
        result.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(content.get("ВидПлатежа")));
        result.put("TYPE_OPER", content.get("ВидОплаты"));
        result.put("QUEUE", content.get("Очередность"));
        result.put("EXPENSE_ITEM", content.get("КодСтатьиБюджета"));
        result.put("CHARGE_CREATOR", content.get("СтатусСоставителя"));
        // The payer KPP is stored under the plain KPP key, while the recipient KPP gets RCPT_KPP.
        result.put("KPP", content.get("ПлательщикКПП"));
        result.put("RCPT_KPP", content.get("ПолучательКПП"));
        result.put("CHARGE_KBK", content.get("ПоказательКБК"));
        result.put("CHARGE_OKATO", content.get("ОКАТО"));
        result.put("CHARGE_BASIS", content.get("ПоказательОснования"));
        result.put("CHARGE_PERIOD", content.get("ПоказательПериода"));
        result.put("CHARGE_NUM_DOC", content.get("ПоказательНомера"));
        result.put("CHARGE_DATE_DOC", content.get("ПоказательДаты"));
        result.put("CHARGE_TYPE", content.get("ПоказательТипа"));
        result.put("TERM", content.get("СрокПлатежа"));
        result.put("CODE", content.get("Код"));
        String purpose = content.get("НазначениеПлатежа");
        // A non-empty НазначениеПлатежа is stored as is; only when it is empty does join with 6
        // supply PAYMENT_DETAILS.
        result.put("PAYMENT_DETAILS", FieldConverterUtils.isEmpty(purpose)
                ? FieldConverterUtils.join("НазначениеПлатежа", content, 6) : purpose);
        result.put("CLIENT_COMMENTS", content.get("КомментарийКлиента"));
        result.put("CODE_PURPOSE", content.get("КодНазПлатежа"));
        return result;
    }

}
