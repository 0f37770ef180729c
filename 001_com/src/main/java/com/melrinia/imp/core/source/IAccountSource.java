/*
 * Looks up accounts that match a filter; findAccount keeps only the first match.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;

import java.util.List;

public interface IAccountSource {

    List<InfAccount> getAccounts(InfAccountFilter filter);

    /**
     * Первый подходящий счет или null.
     */
    default InfAccount findAccount(InfAccountFilter filter) {
        List<InfAccount> accounts = getAccounts(filter);
        // An empty list gives null, and the order returned by getAccounts decides which account is
        // first.
        return accounts.isEmpty() ? null : accounts.get(0);
    }
}
