package com.melrinia.sinker.imp.source;

import __.Ff;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Класс для работы с платежом
 */
public class PaymentSource implements IPaymentSource {
	private final IVelnovioDao ibankDao;

	public PaymentSource(IVelnovioDao ibankDao) {
		this.ibankDao = ibankDao;
	}

	@Override
	public boolean isCharge(String rcptAcc, String rcptBic, String kbkNo) {
		boolean isCharge = false;

		if (!ImportUtils.isEmpty(rcptAcc)) {
			RcptChargeAccountsInfo rcptChargeAccountRecord = getRcptChargeAccountRecord(
					rcptAcc, rcptBic);

			// When a mask record matches, it is a charge if CHARGE_ONLY is 1 or if any non-empty
			// kbkNo is given, including "0".
			isCharge = rcptChargeAccountRecord != null
					&& (rcptChargeAccountRecord.getIntValue("CHARGE_ONLY")
							.intValue() == 1 || !ImportUtils.isEmpty(kbkNo));
		}

		// Without a matching record, a non-empty kbkNo other than "0" or "00" is enough.
		return isCharge || (!ImportUtils.isEmpty(kbkNo) && !"0".equals(kbkNo) && !"00".equals(kbkNo));
	}

	/**
	 * Получение записи, из справочника масок счетов для бюджетных платежей,
	 * которая удовлеторят данным функции
	 *
	 * @param rcptAcc
	 *            {@link String} Счет получателя
	 * @param rcptBic
	 *            {@link String} Бик банка получателя
	 * @return {@link RcptChargeAccountsInfo} Запись справочника, удовлетворяющая
	 *         параметрам, иначе null
	 */
	private RcptChargeAccountsInfo getRcptChargeAccountRecord(String rcptAcc, String rcptBic) {
		if (rcptAcc == null) {
			return null;
		}

		// The mask list is reloaded and the patterns recompiled on every call.
		for (RcptChargeAccountsInfo rcptChargeAccount : getRcptChargeAccounts()) {
			// Each '*' in a mask stands for exactly one digit, and any number of extra digits may
			// follow. For example, mask "401*" matches "4015" and "40150000" but not "402".
			Pattern pattern = Pattern.compile("^"
					+ rcptChargeAccount.getStringValue("ACC_MASK")
							.replaceAll("\\*", "\\\\d") + "\\d*$");
			Pattern bicPattern = Pattern.compile("^"+rcptChargeAccount.getStringValue("BIC_MASK")
					.replaceAll("\\*", "\\\\d") + "\\d*$");

			// A null rcptBic skips the BIC check. The first matching record in list order wins.
			if (pattern.matcher(rcptAcc).matches()
					&& (rcptBic == null || bicPattern.matcher(rcptBic).matches())) {
				return rcptChargeAccount;
			}
		}

		return null;
	}

	/**
	 * Получение списка записей справочника масок счетов для бюджетных
	 * платежей
	 *
	 * @return {@link List} (@link RcptChargeAccountsInfo}
	 */
	private List<RcptChargeAccountsInfo> getRcptChargeAccounts() {
		try {
			return ibankDao.list(RcptChargeAccountsInfo.class);
		} catch (Ff e) {
			// A load failure becomes an ImportCoreException.
			throw new ImportCoreException(
					"Невозможно загрузить справочник масок счетов для бюджетных платежей");
		}
	}

}
