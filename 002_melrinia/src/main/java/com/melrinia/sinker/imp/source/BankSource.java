/*
 * Looks up a bank by its identifier through the DAO and copies the bank's name and account into an
 * InfBank. getRuBank first asks the DAO for the stored identifier matching the given one, then
 * goes through getBankInfo. getBankInfo checks the identifier and turns DAO errors into
 * ImportCoreException.
 */
package com.melrinia.sinker.imp.source;

import __.Ff;

import com.melrinia.imp.core.content.InfBank;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Реализация интерфейса работы с источником данных по банкам.
 */

public class BankSource implements IBankSource {
	private final IVelnovioDao ibankDao;

	public BankSource(IVelnovioDao ibankDao) {
		this.ibankDao = ibankDao;
	}

	@Override
	public InfBank getBankInfo(String bic) {
		RussianSWIFTInfo russianSWIFTInfo = getRussianSWIFTInfo(bic);

		if (russianSWIFTInfo != null) {
			InfBank bank = new InfBank();
			bank.setName(russianSWIFTInfo.name);
			bank.setAccount(russianSWIFTInfo.account);
			return bank;
		}

		return null;
	}

	@Override
	public InfBank getRuBank(String bic) {
		// The identifier used from here on is the one returned by findExistBankBic, not the
		// caller's value.
		bic = ibankDao.findExistBankBic(bic).bic;

		InfBank bank = getBankInfo(bic);

		// Unlike getBankInfo, this method never returns null: an unknown bank gives an empty
		// InfBank.
		return bank == null ? new InfBank() : bank;
	}

	private RussianSWIFTInfo getRussianSWIFTInfo(String bic) {
		// A null, empty or whitespace-only identifier is rejected before any DAO call, so
		// getBankInfo throws for it instead of returning null.
		if (bic == null || bic.trim().isEmpty()) {
			throw new ImportCoreException("Идентификатор банка отсутствует");
		}

		// Exceptions of type Ff are rethrown as ImportCoreException with the original cause
		// attached.
		try {
			return ibankDao.loadRussianSwiftInfo(bic);
		} catch (Ff e) {
			throw new ImportCoreException("Ошибка при получении банка", e);
		}
	}
}
