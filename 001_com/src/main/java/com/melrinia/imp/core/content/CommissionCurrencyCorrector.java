/*
 * Reconciles a commission's account and currency fields in an imported document; callers pass the
 * four field names. A filled account sets the currency from that account's record. An empty
 * account is filled with the first type-0 account in the document's currency. If the account is
 * still empty afterwards, the sum and kind fields are removed.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.List;

/**
 * Согласует счет и валюту комиссии: валюта берется из счета комиссии, а при отсутствии счета
 * счет подбирается по валюте. Без счета комиссии сумма и вид комиссии удаляются.
 */
@Bean
public class CommissionCurrencyCorrector {

    private final IAccountSource accountSource;
    private final ImportDocument content;

    public CommissionCurrencyCorrector(@Inject IAccountSource accountSource, @Inject ImportDocument content) {
        this.accountSource = accountSource;
        this.content = content;
    }

    public void apply(String accountField, String sumField, String currencyField, String kindField) {
        String account = content.get(accountField);
        String currency = content.get(currencyField);
        if (!ImportUtils.isEmpty(account)) {
            // When the account is found and has a currency, that currency replaces whatever the
            // document held. Otherwise the document's currency is left alone.
            InfAccount found = accountSource.findAccount(new InfAccountFilter().setAccount(account));
            if (found != null && !ImportUtils.isEmpty(found.getCurrency())) {
                content.put(currencyField, found.getCurrency());
            }
        } else if (!ImportUtils.isEmpty(currency)) {
            // Only accounts of type 0 are considered, and the first one in the order the source
            // returns them is used.
            List<InfAccount> accounts = accountSource.getAccounts(new InfAccountFilter().setCurrency(currency).addType(0));
            if (!accounts.isEmpty()) {
                content.put(accountField, accounts.get(0).getAccount());
            }
        }
        // The field is read again here, because the branch above may have just filled it. The
        // currency field is kept even when the sum and kind are removed.
        if (ImportUtils.isEmpty(content.get(accountField))) {
            content.remove(sumField);
            content.remove(kindField);
        }
    }
}
