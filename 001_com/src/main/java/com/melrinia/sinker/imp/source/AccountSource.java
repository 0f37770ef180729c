/*
 * Gives the import core the client's accounts from the client database. The accounts are loaded
 * once per instance, then each is mapped to an InfAccount with a state derived from its closing
 * date. Only accounts that the caller's filter accepts are returned.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Счета клиента из клиентской базы. Открытый счет имеет состояние 2, закрытый - 3.
 */
public class AccountSource implements IAccountSource
{
	/**
	 * Values the filter compares against; BudgetOrderSource also uses STATE_OPEN to ask for open
	 * accounts only.
	 */
	static final int STATE_OPEN = 2;
	static final int STATE_CLOSED = 3;

	private final IVelnovioDao clientDao;
	/**
	 * Null until the first getAccounts call, then reused for every later call.
	 */
	private List<AccountInfo> accounts;

	public AccountSource(IVelnovioDao clientDao)
	{
		this.clientDao = clientDao;
	}

	@Override
	public List<InfAccount> getAccounts(InfAccountFilter filter)
	{
		final List<InfAccount> result = new ArrayList<>();
		final Date today = new Date();
		for (AccountInfo info : loadAccounts())
		{
			final InfAccount account = new InfAccount(info.account, info.bic, info.currency, info.type, info.zzzzzComments);
			// No closing date, or a closing date after the current moment, means open. Example: a
			// closing date of tomorrow gives 2, yesterday gives 3.
			final int state = info.zzzzClosingDate == null || info.zzzzClosingDate.after(today) ? STATE_OPEN : STATE_CLOSED;
			if (filter.matches(account, state))
			{
				result.add(account);
			}
		}
		return result;
	}

	private List<AccountInfo> loadAccounts()
	{
		// A failed load leaves the field null, so the next call tries the client database again.
		if (accounts == null)
		{
			try
			{
				accounts = clientDao.list(AccountInfo.class);
			}
			catch (Exception ex)
			{
				throw new ImportCoreException("Ошибка при загрузке счетов клиента", ex);
			}
		}
		return accounts;
	}
}
