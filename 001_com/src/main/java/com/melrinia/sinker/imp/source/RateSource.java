/*
 * Looks up a bank cross-rate for the import core. It loads every cross-rate for the client's
 * branch on the given date and returns the first one whose currency pair matches. The bankName
 * parameter plays no part in the lookup.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfRate;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.sinker.GetBankCrossRatesInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.List;

/**
 * Курсы банка для клиента на дату (кросс-курсы филиала и категории клиента).
 */
public class RateSource implements IRateSource
{
	private final IVelnovioDao ibankDao;
	private final IVelnovioDao clientDao;
	/**
	 * Used only to read the client's branch id.
	 */
	private final IClientSource clientSource;

	public RateSource(IVelnovioDao ibankDao, IVelnovioDao clientDao, IClientSource clientSource)
	{
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
		this.clientSource = clientSource;
	}

	@Override
	public InfRate getBankRate(String bankName, String currFrom, String currTo, String date)
	{
		final List<BankCrossRateInfo> rates;
		try
		{
			// The rates are loaded anew on every call, with no caching. Any failure is rethrown as
			// ImportCoreException with the cause attached.
			rates = new GetBankCrossRatesInfo().loadBankCrossRatesInfo(clientDao, ibankDao,
				clientSource.getClientField(ClientFieldKey.BRANCH_ID), date);
		}
		catch (Exception ex)
		{
			throw new ImportCoreException("Ошибка при получении курсов банка", ex);
		}
		for (BankCrossRateInfo rate : rates)
		{
			// Currency codes are compared without case, so "usd" matches "USD"; a null currFrom
			// never matches.
			if (currFrom != null && currFrom.equalsIgnoreCase(rate.currencyFrom) && currTo.equalsIgnoreCase(rate.currencyTo))
			{
				return new InfRate(rate.rateDate, rate.rate, rate.currencyFrom, rate.currencyTo, rate.nominalFrom, rate.nominalTo);
			}
		}
		// Null means no rate exists for that pair on that date for the branch.
		return null;
	}
}
