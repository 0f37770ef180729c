package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.content.InfOrganization;

import java.util.List;

/**
 * Only the lookup signatures are fixed here. Filtering rules and the handling of no or several
 * matches belong to implementations.
 */
public interface IBudgetOrderSource {

    List<InfAccount> getClientAccounts(long clID, String currencyCh, String operationCode, String invoiceNumber);

    List<InfOrganization> getSubClients();

    InfAccount getClientAccount(InfAccountFilter accountFilter);
    

    /**
     * Получение списка клиентов по номеру счета
     *
     * @param accNum номер счета
     * @return список клиентов
     */
    List<InfOrganization> getClientsByAccount(String accNum);
}
