package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Реквизиты операции выписки 1С: дата и направление определяются по полям ДатаСписано и
 * ДатаПоступило.
 */
class OpersHelper {

    private final ImportDocument content;

    OpersHelper(ImportDocument content) {
        this.content = content;
    }

    private boolean isDebit() {
        return !FieldConverterUtils.isEmpty(content.get("ДатаСписано"));
    }

    String getOperDate() {
        return FieldConverterUtils.date1CtoIbank(isDebit() ? content.get("ДатаСписано") : content.get("ДатаПоступило"));
    }

    /**
     * "-1" для списания и "1" для поступления.
     */
    String getOperType() {
        return isDebit() ? "-1" : "1";
    }

    String getOperCode() {
        return content.get("ВидОплаты");
    }

    String getOperDetails() {
        String details = content.get("НазначениеПлатежа");
        return FieldConverterUtils.isEmpty(details) ? FieldConverterUtils.join("НазначениеПлатежа", content, 6) : details;
    }

    Member getPayerMember() {
        return new Member("Плательщик");
    }

    Member getRcptMember() {
        return new Member("Получатель");
    }

    /**
     * Участник операции: поля с префиксом "Плательщик" или "Получатель".
     */
    class Member {

        private final String prefix;

        Member(String prefix) {
            this.prefix = prefix;
        }

        private String get(String suffix) {
            return content.get(prefix + suffix);
        }

        String getInn() {
            return get("ИНН");
        }

        String getName() {
            String name = get("1");
            return FieldConverterUtils.isEmpty(name) ? FieldConverterUtils.getName(get(""), getInn()) : name;
        }

        String getKpp() {
            return get("КПП");
        }

        String getAccount() {
            String account = get("РасчСчет");
            return FieldConverterUtils.isEmpty(account) ? get("Счет") : account;
        }

        String getBankBic() {
            return get("БИК");
        }

        String getBankAccount() {
            return get("Корсчет");
        }

        String getBankName() {
            return get("Банк1");
        }
    }
}
