/*
 * Turns a request into an IdCard, wraps it in an IdCardFieldsProvider, and runs either the
 * throwing IdCardChecker or the collecting IdCardValidator. The request's optional-code flag is
 * inverted into the required flag that the validators take. The birth date is optional: when it is
 * blank, the overload without owner-age checks is used. When it is present, it must parse first,
 * or the call fails with SinkerException code 4 before any field is checked. A blank check date is
 * replaced by today's date.
 */
package com.melrinia.sinker.services.impl.id_cards;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.impl.id_cards.common_checks.IdCardChecker;
import com.melrinia.sinker.services.impl.id_cards.common_checks.IdCardValidator;
import com.melrinia.sinker.services.impl.id_cards.common_checks.model.IdCard;
import com.melrinia.sinker.services.impl.id_cards.common_checks.provider.IdCardFieldsProvider;
import com.melrinia.sinker.services.impl.id_cards.model.IdCardCheckRequest;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;

import java.util.Date;
import java.util.Map;

public class IdCardServiceHelper {
	
	private final IdCardCheckRequest request;

	IdCardServiceHelper(IdCardCheckRequest request) {
		this.request = request;
	}

	void check() throws SinkerException, px {
		IdCard idCard = getIdCardFromRequest(request);
		IdCardChecker idCardChecker = new IdCardChecker(new IdCardFieldsProvider(idCard));

		// A blank birth date skips the checks of issue date against birth date, the minimum-age
		// check and the type-specific age checks.
		if (StringUtils.isBlank(request.getPersonBirthDate())) {
			idCardChecker.check(!request.isOptionalCodeSubdivision());
		} else {
			Date birthDate = parseBirthDay(request.getPersonBirthDate());
			idCardChecker.check(!request.isOptionalCodeSubdivision(), birthDate);
		}
	}

	Map<String, String> validateIdCard() throws SinkerException, px {
		IdCard idCard = getIdCardFromRequest(request);
		IdCardValidator validator = new IdCardValidator(new IdCardFieldsProvider(idCard));

		if (StringUtils.isBlank(request.getPersonBirthDate())) {
			return validator.validate(!request.isOptionalCodeSubdivision());
		}

		Date birthDate = parseBirthDay(request.getPersonBirthDate());
		return validator.validate(!request.isOptionalCodeSubdivision(), birthDate);
	}

	/**
	 * Copies the nested card field by field; request.getIdCard() is dereferenced on each line, so
	 * it must not be null.
	 */
	private IdCard getIdCardFromRequest(IdCardCheckRequest request) {
		IdCard idCard = new IdCard();
		idCard.setType(request.getIdCard().getType());
		idCard.setOther(request.getIdCard().getOther());
		idCard.setSerial(request.getIdCard().getSerial());
		idCard.setNumber(request.getIdCard().getNumber());
		idCard.setIssueDate(request.getIdCard().getIssueDate());
		idCard.setIssuer(request.getIdCard().getIssuer());
		idCard.setCodeSubdivision(request.getIdCard().getSubCode());
		idCard.setDocDate(prepareCheckDate(request.getIdCardCheckDate()));

		return idCard;
	}

	/**
	 * The default comes from DateUtils.formatDate(getTodayDate()), so the issue-date checks
	 * compare against the current day when the caller gives no date.
	 */
	private String prepareCheckDate(String checkDate) {
		if (StringUtils.isBlank(checkDate)) {
			return DateUtils.formatDate(DateUtils.getTodayDate());
		}

		return checkDate;
	}

	/**
	 * Any RuntimeException from DateUtils.parseDate becomes SinkerException code 4, so a malformed
	 * birth date reaches the caller as a checked error.
	 */
	private Date parseBirthDay(String birthDayText) throws SinkerException {
		try {
			return DateUtils.parseDate(birthDayText);
		} catch (RuntimeException e) {
			throw new SinkerException(4, "Некорректная дата документа");
		}
	}
}
