/*
 * Supplies _1COpersExporter with organization and account details. exportTopics calls the
 * organization lookups and getAccountInfo once per account, and getOperationDescription once per
 * operation with the operation code and the account currency.
 */
package com.melrinia.ibank.export.machine.opers._1c;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Данные организации, счета и банка для файла обмена с 1С.
 */
public interface _1COpersExporterHelper {

    String getOperationDescription(String operationCode, String operationSubcode);

    String getOrganizationName(long organizationId);

    String getOrganizationInn(long organizationId);

    String getOrganizationKpp(long organizationId);

    AccountInfo getAccountInfo(OpersExportInfo exportInfo);

    /**
     * Валюта счета и реквизиты обслуживающего банка.
     */
    class AccountInfo {
        private final String currency;
        private final String bank;
        private final String bankBic;
        private final String bankAcc;

        public AccountInfo(String currency, String bank, String bankBic, String bankAcc) {
            this.currency = currency;
            this.bank = bank;
            this.bankBic = bankBic;
            this.bankAcc = bankAcc;
        }

        public String getCurrency() {
            return currency;
        }

        public String getBank() {
            return bank;
        }

        public String getBankBic() {
            return bankBic;
        }

        public String getBankAcc() {
            return bankAcc;
        }
    }
}
