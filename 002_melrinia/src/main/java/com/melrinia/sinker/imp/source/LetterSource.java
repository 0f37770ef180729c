/*
 * Finds a mailbox's external identifier in two DAO steps. The bank identifier gives a branch
 * through the bank DAO, then the branch id and mailbox number give the mailbox through the client
 * DAO.
 */
package com.melrinia.sinker.imp.source;

import __.Ff;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Класс для работы с почтовым ящиком.
 */
public class LetterSource implements ILetterSource {
	private final IVelnovioDao ibankDao;
	private final IVelnovioDao clientDao;

	public LetterSource(IVelnovioDao ibankDao, IVelnovioDao clientDao) {
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
	}

	@Override
	public String getMailboxIdByMailboxName(String mailboxNumber, String bic) {
		try {
			BankBranchInfo branchInfo = ibankDao.findBankBranchInfo(bic);
			// A missing branch and a missing mailbox both give null rather than an error, so the
			// caller cannot tell which step found nothing.
			if (branchInfo == null) {
				return null;
			}

			MailboxInfo mailboxInfo = clientDao.findMailboxInfo(
					branchInfo.branchId, mailboxNumber);
			if (mailboxInfo == null) {
				return null;
			}
			// The external id is returned as text.
			return String.valueOf(mailboxInfo.externalId);
		} catch (Ff e) {
			throw new ImportCoreException(
					"Ошибка при получении идентификатора почтового ящика", e);
		}

	}
}
