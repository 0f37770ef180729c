/*
 * Callback that StfOpersExporter uses for data outside the report: organization name, INN and KPP
 * by organization id, and account details resolved from the export info. On each export the
 * exporter calls getAccountInfo once before writing, then each organization getter once.
 */
package com.melrinia.ibank.export.machine.opers.stf;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Данные организации и счета для выгрузки операций в формат STF.
 */
public interface StfOpersExporterHelper {

    String getOrganizationName(long organizationId);

    String getOrganizationInn(long organizationId);

    String getOrganizationKpp(long organizationId);

    /**
     * Receives the whole export info rather than an id, so an implementation can pick whatever
     * fields it needs to find the account.
     */
    AccountInfo getAccountInfo(OpersExportInfo exportInfo);

    /**
     * Валюта и наименование счета, признаки активного и ссудного счета, корр. счет банка.
     */
    class AccountInfo {
        private final String currency;
        private final String accountName;
        /**
         * Written as ACCOUNT_KIND "A" when true and "P" when false.
         */
        private final boolean active;
        /**
         * Written as LOAN "1" or "0".
         */
        private final boolean loan;
        private final String bankCorrAccount;

        public AccountInfo(String currency, String accountName, boolean active, boolean loan, String bankCorrAccount) {
            this.currency = currency;
            this.accountName = accountName;
            this.active = active;
            this.loan = loan;
            this.bankCorrAccount = bankCorrAccount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getAccountName() {
            return accountName;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isLoan() {
            return loan;
        }

        public String getBankCorrAccount() {
            return bankCorrAccount;
        }
    }
}
