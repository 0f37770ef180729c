/*
 * Builds the column titles for exporting the recipients reference book. getColumnTitles walks
 * RecipientsRefField.values() and maps each field id to a Russian title. The LinkedHashMap keeps
 * the enum's declaration order, so callers that iterate the map get the columns in that order. A
 * new map is built on every call, so changes a caller makes to it are not shared.
 */
package com.melrinia.ibank.export.machine.counteragents;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Columns of the counteragents (recipients reference book) export: field id to column title, in
 * the order of RecipientsRefField.
 */
public final class CounteragentsExportColumns {

    private CounteragentsExportColumns() {
    }

    public static Map<String, String> getColumnTitles() {
        Map<String, String> titles = new LinkedHashMap<>();
        for (RecipientsRefField field : RecipientsRefField.values()) {
            // A duplicate field id would replace the earlier title but keep its first position,
            // since LinkedHashMap keeps insertion order on re-put.
            titles.put(field.getFieldId(), getTitle(field));
        }
        return titles;
    }

    /**
     * Constants without a case here get their enum name as the title, so a constant added to
     * RecipientsRefField still produces a column.
     */
    private static String getTitle(RecipientsRefField field) {
        switch (field) {
            case RCPT_INN: return "ИНН получателя";
            case RCPT_NAME: return "Наименование получателя";
            case RCPT_ACCOUNT: return "Счет получателя";
            case RCPT_BANK_BIC: return "БИК банка получателя";
            case PAYMENT_DETAILS: return "Назначение платежа";
            case IS_CHARGE: return "Бюджетный платеж";
            case CHARGE_CREATOR: return "Статус составителя";
            case CHARGE_KBK: return "КБК";
            case CHARGE_OKATO: return "ОКТМО";
            case CHARGE_BASIS: return "Основание платежа";
            case CHARGE_PERIOD: return "Налоговый период";
            case CHARGE_NUM_DOC: return "Номер документа-основания";
            case CHARGE_DATE_DOC: return "Дата документа-основания";
            case CHARGE_TYPE: return "Тип платежа";
            case NOTE: return "Примечание";
            case RCPT_KPP: return "КПП получателя";
            case CODE: return "Код (УИП)";
            case UTR_ACCOUNT: return "Единый казначейский счет";
            default: return field.name();
        }
    }
}
