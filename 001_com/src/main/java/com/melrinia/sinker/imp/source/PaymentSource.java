/*
 * Decides whether a payment counts as a charge payment, using a reference list of recipient
 * account and BIC masks read through the bank DAO together with the payment's UIN. Which masks
 * apply depends on whether the payment date has reached a start date read from a system property.
 * Every isCharge call with an account reloads the list and recompiles each mask.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PaymentSource implements IPaymentSource
{
	private final IVelnovioDao ibankDao;

	public PaymentSource(IVelnovioDao ibankDao)
	{
		this.ibankDao = ibankDao;
	}

	@Override
	public boolean isCharge(String rcptAccount, String rcptBic, String uin, Date docDate)
	{
		// There are two routes. In the first, the account matches a mask record and either that
		// record has CHARGE_ONLY = 1 or a non-empty UIN is given; the "0" and "00" exclusions do
		// not apply there. Otherwise any non-empty UIN other than "0" and "00" still makes the
		// payment a charge.
		boolean isCharge = false;
		if (!ImportUtils.isEmpty(rcptAccount))
		{
			final RcptChargeAccountsInfo rcptChargeAcc = getRcptChargeAccountRecord(rcptAccount, rcptBic, is81N107N(docDate));
			if (rcptChargeAcc != null && (
				rcptChargeAcc.getIntValue("CHARGE_ONLY") == 1 ||
					!ImportUtils.isEmpty(uin)))
			{
				isCharge = true;
			}
		}
		if (!isCharge)
		{
			if (!ImportUtils.isEmpty(uin) && !"0".equals(uin) && !"00".equals(uin))
			{
				isCharge = true;
			}
		}
		return isCharge;
	}

	/**
	 * Возвращает запись справочника, если (rcpt_account, rcpt_bic) попали в её маски
	 *
	 * @param rcptAccount -  счет получателя
	 * @param rcptBic     - бик банка получателя
	 * @param is81N107N   - действует ли порядок 81N/107N
	 * @return запись справочника или null
	 */
	private RcptChargeAccountsInfo getRcptChargeAccountRecord(String rcptAccount, String rcptBic, boolean is81N107N)
	{
		if (rcptAccount != null)
		{
			final List<RcptChargeAccountsInfo> chargeAccounts = getRcptChargeAccounts(is81N107N);
			for (RcptChargeAccountsInfo chargeAccount : chargeAccounts)
			{
				// '*' в маске соответствует любой цифре
				final Pattern accMask = Pattern.compile("^" + chargeAccount.getStringValue("ACC_MASK").replaceAll("\\*", "\\\\d") + "\\d*$");
				final Pattern bicMask = Pattern.compile("^" + chargeAccount.getStringValue("BIC_MASK").replaceAll("\\*", "\\\\d") + "\\d*$");
				// A null BIC skips the BIC check. The first matching record in list order is
				// returned.
				if (accMask.matcher(rcptAccount).matches()
					&& (rcptBic == null || bicMask.matcher(rcptBic).matches()))
				{
					return chargeAccount;
				}
			}
		}
		return null;
	}

	private List<RcptChargeAccountsInfo> getRcptChargeAccounts(boolean is81N107N)
	{
		try
		{
			final List<RcptChargeAccountsInfo> result = new ArrayList<>();
			for (RcptChargeAccountsInfo item : ibankDao.list(RcptChargeAccountsInfo.class))
			{
				// Before the start date, the record whose masks are exactly "40204" and
				// "******00*" is left out. From the start date onward, every record is used.
				if (is81N107N ||
					!("40204".equals(item.getStringValue("ACC_MASK")) &&
						"******00*".equals(item.getStringValue("BIC_MASK"))))
				{
					result.add(item);
				}
			}
			return result;
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Невозможно загрузить справочник масок счетов для бюджетных платежей");
		}
	}

	/**
	 * Наступила ли на дату платежа дата начала, заданная свойством documents.81N_107N.start_date
	 *
	 * @param payDate дата платежа, при null - текущая дата
	 * @return true, если дата платежа не раньше даты начала
	 */
	private static boolean is81N107N(Date payDate)
	{
		// The start date comes from the system property, with a literal fallback passed to the
		// loader. A payment dated on the start date itself counts as reaching it.
		if (payDate == null)
		{
			payDate = DateUtils.getTodayDate();
		}
		try
		{
			final Date with81N107NSinceDate = DateUtils.parseDate(SystemProperties.load("documents.81N_107N.start_date", "30.12.2022"));
			return !payDate.before(with81N107NSinceDate);
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Ошибка при получении клиентского свойства", ex);
		}
	}
}
