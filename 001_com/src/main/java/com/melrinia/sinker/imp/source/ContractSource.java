/*
 * Reads the contract license flag and lists contracts matching an import filter through the client
 * DAO. getContractList maps the filter's number, conclusion date, recipient INN and KPP onto one
 * DAO query, always limited to the fixed CONTRACT_STATES set. findContractIdList reduces that list
 * to ids in the same order.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.content.InfContractFilter;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IContractSource;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.velnovio.IMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractSource implements IContractSource
{
	/**
	 * These state codes are passed to every contract query, so changing them changes which
	 * contracts any filter can return.
	 */
	private static final Integer[] CONTRACT_STATES = new Integer[] { 0, 1, 2, 3 };

	private final IVelnovioDao clientDao;

	public ContractSource(IVelnovioDao clientDao)
	{
		this.clientDao = clientDao;
	}

	@Override
	public boolean hasContractLicense()
	{
		try
		{
			// The comparison ignores case, so "TRUE" also counts; null or any other text means no
			// license.
			return "true".equalsIgnoreCase(clientDao.getClientProperty("license.service.cfc.contract"));
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Ошибка при получении системного свойства", ex);
		}
	}

	@Override
	public List<Long> findContractIdList(InfContractFilter filter)
	{
		final List<Long> result = new ArrayList<>();
		for (final Contract c : getContractList(filter))
		{
			result.add(c.id);
		}
		return result;
	}

	public List<Contract> getContractList(InfContractFilter filter)
	{
		try
		{
			final String contractNumber = filter.getContractNumber();
			// Without a conclusion date, null is passed to the DAO in place of a matcher.
			final MatcherDateEquals contractDateMatcher = filter.getConcludeDate() != null ?
				new MatcherDateEquals(filter.getConcludeDate()) :
				null;
			final String contractorInn = filter.getRcptInn();
			final String contractorKpp = filter.getRcptKpp();
			return clientDao.listContract(contractNumber, contractDateMatcher, contractorInn, contractorKpp, CONTRACT_STATES);
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Невозможно загрузить список договоров", ex);
		}
	}

	/**
	 * Tests a candidate with the candidate's own equals. For a Date this compares exact
	 * milliseconds, so the same calendar day at a different time does not match.
	 */
	static class MatcherDateEquals implements IMatcher
	{
		private final Date date;

		MatcherDateEquals(Date date)
		{
			this.date = date;
		}

		@Override
		public boolean match(Object obj)
		{
			return obj.equals(date);
		}
	}
}
