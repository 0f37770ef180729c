/*
 * Flattens a parsed 1C salary-registry document into a new ImportDocument keyed by internal names.
 * toBNF scans every source key and turns employee list entries into EMPLOYEES.<index>.<field>
 * keys, using CompositeName and the KEYS table. It then copies the registry header fields and,
 * when all its parts are present, one linked payment order under DOCUMENTS.0. The source document
 * is only read, and the returned map is built fresh on each call.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.CompositeName;

import java.util.HashMap;
import java.util.Map;

class SalaryRegistryFieldsConverter implements IFieldsConverter {
    public static final String LIST_FIELD = "ЗачислениеЗарплаты.Сотрудник";

    public static final String SN_DOCUMENT = "СчетаПК";
    private static final String HN_ACCOUNT = SN_DOCUMENT + ".РасчетныйСчетОрганизации";
    private static final String HN_DATE_DOC = SN_DOCUMENT + ".ДатаРеестра";
    private static final String HN_FORM_DATE_DOC = SN_DOCUMENT + ".ДатаФормирования";
    private static final String HN_NUM_DOC = SN_DOCUMENT + ".НомерРеестра";
    private static final String HN_PRIMARY_DOC_ID = SN_DOCUMENT + ".ИдПервичногоДокумента";
    private static final String HN_BIC = SN_DOCUMENT + ".БИК";
    private static final String HN_CLN_NAME = SN_DOCUMENT + ".НаименованиеОрганизации";
    private static final String HN_CLN_INN = SN_DOCUMENT + ".ИНН";

    private static final String FN_LAST_NAME = "Фамилия";
    private static final String FN_FIRST_NAME = "Имя";
    private static final String FN_PATRONYMIC = "Отчество";
    private static final String FN_AMOUNT = "Сумма";
    private static final String FN_ACCOUNT_EMPLOYEE = "ЛицевойСчет";
    private static final String FN_DEDUCTED_AMOUNT = "ОбщаяСуммаУдержаний";

    private static final String CODE_PURPOSE = "КодВидаДохода";

    private static final String LIST_FIELD_PREFIX = "ЗачислениеЗарплаты.";
    private static final String PAYMENT_NUMBER = "ПлатежноеПоручение";
    private static final String PAYMENT_DATE = "ДатаПлатежногоПоручения";
    private static final String PAYMENT_AMOUNT = "КонтрольныеСуммы.СуммаИтого";

    /**
     * Maps per-employee 1C field names to internal field names; list entries whose field name is
     * absent here are dropped from the result.
     */
    private static final Map<String, String> KEYS = new HashMap<String, String>();
    static {
        KEYS.put(FN_LAST_NAME, "LAST_NAME");
        KEYS.put(FN_FIRST_NAME, "FIRST_NAME");
        KEYS.put(FN_PATRONYMIC, "PATRONYMIC");
        KEYS.put(FN_AMOUNT, "AMOUNT");
        KEYS.put(FN_ACCOUNT_EMPLOYEE, "ACCOUNT");
        KEYS.put(FN_DEDUCTED_AMOUNT, "DEDUCTED_AMOUNT");
    }

    @Override
    public ImportDocument toBNF(ImportDocument document) {
        ImportDocument result = new ImportDocument();

        // Each key is handled on its own, so employee entries appear in the output in the source
        // map's iteration order.
        for (String key : document.keySet()) {
            if (key.startsWith(LIST_FIELD)) {
                // Every occurrence of the list prefix is removed before parsing; for example, if
                // the parsed name yields index 2 and field Фамилия, the value is written as
                // EMPLOYEES.2.LAST_NAME.
                CompositeName compositeName = CompositeName.make(key.replace(LIST_FIELD_PREFIX, ""));
                if (compositeName != null) {
                    String field = KEYS.get(compositeName.getFieldName());
                    if (field != null) {
                        result.put(formatListField(compositeName.getIndex(), field), document.get(key));
                    }
                }
            }
        }

        // The registry date is preferred; the formation date is used only when the registry date
        // key is absent or holds null.
        String date_doc = document.get(HN_DATE_DOC);
        if (date_doc == null) {
            date_doc = document.get(HN_FORM_DATE_DOC);
        }
        // These header keys are always written, even when the source lacks them, in which case
        // they hold null, which LinkedHashMap accepts as a value.
        result.put("DATE_DOC", FieldConverterUtils.date1CtoIbank(date_doc));
        result.put("NUM_DOC", document.get(HN_NUM_DOC));
        result.put("PRIMARY_DOC_ID", document.get(HN_PRIMARY_DOC_ID));
        result.put("BIC", document.get(HN_BIC));
        result.put("ACCOUNT", document.get(HN_ACCOUNT));
        result.put("CLIENT_NAME", document.get(HN_CLN_NAME));
        result.put("CLIENT_INN", document.get(HN_CLN_INN));
        // Unlike the other header fields, the income-type code is read from a top-level key
        // without the document section prefix.
        result.put("CODE_PURPOSE", document.get(CODE_PURPOSE));

        // The payment order is copied only when its number, date and total amount are all
        // non-empty; if any one is missing, no DOCUMENTS.0 keys are written at all.
        if (!FieldConverterUtils.isEmpty(document.get(PAYMENT_NUMBER))
                && !FieldConverterUtils.isEmpty(document.get(PAYMENT_DATE))
                && !FieldConverterUtils.isEmpty(document.get(PAYMENT_AMOUNT))) {
            result.put("DOCUMENTS.0.NUM_DOC", document.get(PAYMENT_NUMBER));
            result.put("DOCUMENTS.0.DATE_DOC", FieldConverterUtils.date1CtoIbank(document.get(PAYMENT_DATE)));
            result.put("DOCUMENTS.0.AMOUNT", document.get(PAYMENT_AMOUNT));
        }

        return result;
    }

    /**
     * Builds the flattened key, e.g. index 0 with AMOUNT gives EMPLOYEES.0.AMOUNT.
     */
    private String formatListField(int index, String field) {
        return "EMPLOYEES." + index + '.' + field;
    }
}
