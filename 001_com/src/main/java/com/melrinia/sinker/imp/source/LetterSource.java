/*
 * Resolves a mailbox's external id from a mailbox name and a bank name using two DAOs. The bank
 * DAO finds a branch for the bank, and the client DAO then looks up the mailbox within that
 * branch.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.List;

public class LetterSource implements ILetterSource
{
	private final IVelnovioDao ibankDao;
	private final IVelnovioDao clientDao;

	public LetterSource(IVelnovioDao ibankDao, IVelnovioDao clientDao)
	{
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
	}

	@Override
	public String getMailboxIdByMailboxName(String mailboxName, String bankName)
	{
		try
		{
			final BankBranchInfo heap = getBankBranchId(bankName);
			// No matching branch, like no mailbox below, yields null; DAO errors are rethrown as
			// ImportCoreException.
			if (heap == null)
			{
				return null;
			}

			final MailboxInfo mailbox = clientDao.findMailboxInfo(heap.branchId, mailboxName);
			return mailbox == null ? null : String.valueOf(mailbox.externalId);
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Ошибка при получении идентификатора почтового ящика", ex);
		}
	}

	private BankBranchInfo getBankBranchId(String bankName) throws DaoException
	{
		// Banks are searched by name, with 0 passed as the second argument. The first bank whose
		// BIC has a branch record wins, so list order decides among several matching banks.
		final List<RussianSWIFTInfo> banks = ibankDao.listRussianSwiftInfoByName(bankName, 0);
		for (RussianSWIFTInfo bank : banks)
		{
			final BankBranchInfo branch = ibankDao.loadBankBranchInfo(bank.bic);
			if (branch != null)
			{
				return branch;
			}
		}
		return null;
	}
}
