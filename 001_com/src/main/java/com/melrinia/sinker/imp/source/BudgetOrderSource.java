package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.content.InfOrganization;
import com.melrinia.imp.core.source.IBudgetOrderSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Клиенты ЦФК и их счета из сведений о клиенте (multiclients; строки счетов с CLIENT_ID владельца).
 * Счета берутся из клиентской базы; вид счета (operationCode) в ней не хранится и не проверяется,
 * действующий (invoiceNumber) - открытый счет.
 */
public class BudgetOrderSource implements IBudgetOrderSource
{
	/**
	 * Supplies the sub-clients and the account rows with CLIENT_ID and NUMBER keys that tie
	 * accounts to a client.
	 */
	private final ClientSource clientSource;
	private final AccountSource accountSource;

	public BudgetOrderSource(ClientSource clientSource, AccountSource accountSource)
	{
		this.clientSource = clientSource;
		this.accountSource = accountSource;
	}

	@Override
	public List<InfAccount> getClientAccounts(long clID, String currencyCh, String operationCode, String invoiceNumber)
	{
		// Only the client id, the currency and the open state are filtered on; the last two
		// parameters have no effect.
		return getAccounts(new InfAccountFilter().setClientId(clID).setCurrency(currencyCh).addState(AccountSource.STATE_OPEN));
	}

	@Override
	public List<InfOrganization> getSubClients()
	{
		final List<InfOrganization> result = new ArrayList<>();
		// Each assigned multiclient entry becomes an organisation with its key as id and its value
		// as name.
		for (Map.Entry<Long, String> client : clientSource.getAssignedMulticlients().entrySet())
		{
			result.add(new InfOrganization(client.getKey(), client.getValue()));
		}
		return result;
	}

	@Override
	public InfAccount getClientAccount(InfAccountFilter accountFilter)
	{
		final List<InfAccount> accounts = getAccounts(accountFilter);
		// The first match in AccountSource's order, or null when nothing matches.
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	@Override
	public List<InfOrganization> getClientsByAccount(String accNum)
	{
		final List<InfOrganization> result = new ArrayList<>();
		for (InfOrganization client : getSubClients())
		{
			// Each sub-client is checked with its own filter, so an account number listed under
			// two sub-clients returns both.
			if (!getAccounts(new InfAccountFilter().setClientId(client.getId()).setAccount(accNum)).isEmpty())
			{
				result.add(client);
			}
		}
		return result;
	}

	/**
	 * Счета клиентской базы по фильтру, принадлежащие клиенту фильтра.
	 */
	private List<InfAccount> getAccounts(InfAccountFilter filter)
	{
		final List<String> numbers = new ArrayList<>();
		// The native client's account rows are read again on every call; nothing here caches them.
		for (Map<String, String> row : clientSource.toNativeClient().getAccounts())
		{
			// The client id is compared as text with CLIENT_ID. Example: a filter id of 15 matches
			// only rows whose CLIENT_ID is "15".
			if (String.valueOf(filter.getClientId()).equals(row.get("CLIENT_ID")))
			{
				numbers.add(row.get("NUMBER"));
			}
		}
		final List<InfAccount> result = new ArrayList<>();
		for (InfAccount account : accountSource.getAccounts(filter))
		{
			// The account must pass the full filter and also be one of the numbers listed for the
			// client.
			if (numbers.contains(account.getAccount()))
			{
				result.add(account);
			}
		}
		return result;
	}
}
