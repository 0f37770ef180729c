package com.melrinia.sinker.services.impl.id_cards.common_checks;

import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardStartUseDate;
import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardValidityPeriod;
import com.melrinia.sinker.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

class IdCardCheckerUtils {

	private IdCardCheckerUtils() {
	}

	/**
	 * First day of the start-use month. Cards issued before it get DC-SICC009.
	 */
	static Date getMinStartUseDate(IdCardStartUseDate startUseDate) {
		return DateUtils.getDate(startUseDate.getYear(), startUseDate.getMonth(), 1);
	}

	static boolean isIdCardIssuedBeforeStartUseDate(Date issueDate, Date minStartUseDate) {
		return issueDate.before(minStartUseDate);
	}

	/**
	 * @return true - if idCard is active
	 */
	static boolean isIdCardActive(Date issueDate, Date docDate, IdCardValidityPeriod validityPeriod) {
		// The expiry is the issue date plus the period. The document still counts as active on the
		// expiry day itself; only a later docDate fails.
		Calendar expDate = DateUtils.toCalendar(issueDate);

		expDate.add(validityPeriod.getTimeUnit(), validityPeriod.getAmount());

		return !docDate.after(expDate.getTime());
	}

	/**
	 * @param minAge - минимальный возраст, с которого может быть выдан idCard
	 *
	 * @return true, если idCard с таким issueDate мог быть получен не ранее возраста minAge
	 */
	static boolean canHaveIdCardAtAge(Date birthDate, Date issueDate, int minAge) {
		// Issue exactly on the minAge birthday is allowed.
		Date minAgedDate = DateUtils.addYears(birthDate, minAge);
		return !issueDate.before(minAgedDate);
	}
}
