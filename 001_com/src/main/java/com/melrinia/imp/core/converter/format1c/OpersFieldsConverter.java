/*
 * Converts 1C-format bank statement data into the import core's flat keys: toBNF maps one
 * operation record and headerToBNF maps the statement header. Both methods read only from the
 * document returned by ImportUtils.makeCaseInsensitiveContent and write into a fresh
 * ImportDocument. In toBNF an OpersHelper built over that same content supplies the operation
 * date, type, code, details and both parties, so helper values and direct reads come from one
 * source.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

class OpersFieldsConverter implements IFieldsConverter {

    @Override
    public ImportDocument toBNF(ImportDocument doc) {
        ImportDocument content = ImportUtils.makeCaseInsensitiveContent(doc);
        OpersHelper helper = new OpersHelper(content);
        ImportDocument result = new ImportDocument();
        result.put("DOC_NUM", content.get("Номер"));
        // The document date goes through date1CtoIbank here, while the payment converters copy
        // Дата unchanged.
        result.put("DOC_DATE", FieldConverterUtils.date1CtoIbank(content.get("Дата")));
        result.put("OPER_DATE", helper.getOperDate());
        result.put("OPER_AMOUNT", content.get("Сумма"));
        result.put("OPER_TYPE", helper.getOperType());
        // The payer fills the CORR_* keys and the recipient below fills the CLN_* keys, so
        // swapping the two members would swap correspondent and client in the result.
        OpersHelper.Member payer = helper.getPayerMember();
        result.put("CORR_INN", payer.getInn());
        result.put("CORR_NAME", payer.getName());
        result.put("CORR_KPP", payer.getKpp());
        result.put("CORR_ACC", payer.getAccount());
        result.put("CORR_BANK_BIC", payer.getBankBic());
        result.put("CORR_BANK_ACC", payer.getBankAccount());
        result.put("CORR_BANK_NAME", payer.getBankName());
        OpersHelper.Member rcpt = helper.getRcptMember();
        result.put("CLN_INN", rcpt.getInn());
        result.put("CLN_NAME", rcpt.getName());
        result.put("CLN_KPP", rcpt.getKpp());
        result.put("CLN_ACC", rcpt.getAccount());
        result.put("CLN_BANK_BIC", rcpt.getBankBic());
        result.put("CLN_BANK_ACC", rcpt.getBankAccount());
        result.put("CLN_BANK_NAME", rcpt.getBankName());
        result.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(content.get("ВидПлатежа")));
        result.put("OPER_CODE", helper.getOperCode());
        result.put("CODE", content.get("Код"));
        result.put("QUEUE", content.get("Очередность"));
        result.put("OPER_DETAILS", helper.getOperDetails());
        return result;
    }

    /**
     * Not declared by IFieldsConverter, so callers must reach it through this class; only the two
     * period dates are converted, while the account, rests and totals are copied as text.
     */
    ImportDocument headerToBNF(ImportDocument doc) {
        ImportDocument content = ImportUtils.makeCaseInsensitiveContent(doc);
        ImportDocument result = new ImportDocument();
        result.put("BEGIN_DATE", FieldConverterUtils.date1CtoIbank(content.get("ДатаНачала")));
        result.put("END_DATE", FieldConverterUtils.date1CtoIbank(content.get("ДатаКонца")));
        result.put("ACCOUNT", content.get("РасчСчет"));
        result.put("IN_REST", content.get("НачальныйОстаток"));
        result.put("OUT_REST", content.get("КонечныйОстаток"));
        result.put("CREDIT", content.get("ВсегоПоступило"));
        result.put("DEBET", content.get("ВсегоСписано"));
        return result;
    }

}
