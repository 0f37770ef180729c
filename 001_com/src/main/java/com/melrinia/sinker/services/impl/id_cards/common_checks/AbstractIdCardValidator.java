/*
 * Checks an identity document's fields and hands each problem to errorsHandler. A subclass chooses
 * whether that handler throws on the first problem or collects problems. The document type is
 * resolved once in the constructor. A run first checks the type, then checks other, serial,
 * number, subdivision code and issuer through IdCardFormatChecker, then checks the issue date
 * against the document date and, optionally, against the owner's birth date. With a throwing
 * handler, this order decides which single error the caller sees.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.services.impl.id_cards.common_checks.provider.IIdCardFieldsProvider;
import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardFormatChecker;
import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardStartUseDate;
import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardType;
import com.melrinia.sinker.services.impl.id_cards.idcard.IdCardValidityPeriod;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.util.ValidatorUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

abstract class AbstractIdCardValidator {
	final IValidationErrorsHandler errorsHandler;
	//необходим для преобразования строки в дату
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

	private final IIdCardFieldsProvider provider;
	private final IdCardType idCardType;
	private final IdCardFormatChecker idCardFormatChecker;

	AbstractIdCardValidator(IValidationErrorsHandler errorsHandler, IIdCardFieldsProvider provider) {
		this.errorsHandler = errorsHandler;
		this.provider = provider;
		// A type name that does not resolve leaves idCardType null. isIdCardTypeIncorrect reports
		// that before any other check, and the later checks rely on the type being non-null.
		this.idCardType = IdCardType.valueByName(this.provider.getValue(IdCardField.TYPE));
		this.idCardFormatChecker = new IdCardFormatChecker(idCardType);
	}

	/**
	 * The two overloads differ only in the birth date; passing null skips the owner checks. A bad
	 * type stops the run here, before the field checks.
	 */
	void validateAndProcessErrors(boolean codeSubdivisionRequired) throws px, SinkerException {
		if (isIdCardTypeIncorrect())
			return;

		baseCheck(codeSubdivisionRequired);
		checkIssueDate(null);
	}

	void validateAndProcessErrors(boolean codeSubdivisionRequired, Date birthDate) throws px, SinkerException {
		if (isIdCardTypeIncorrect())
			return;

		baseCheck(codeSubdivisionRequired);
		checkIssueDate(birthDate);
	}

	/**
	 * The five field checks run in this order with no early exit. A throwing handler stops at the
	 * first failing field, and a collecting handler sees all of them.
	 */
	private void baseCheck(boolean codeSubdivisionRequired) throws SinkerException {
		checkOtherIdCardTypeField();
		checkSerial();
		checkNumber();
		checkSubdivisionCode(codeSubdivisionRequired);
		checkIssuer();
	}

	/**
	 * A missing raw value gives VE-REQUIRE. A present value that is unknown or deprecated gives
	 * VE-SYNTAX. Both results return true, so no other field is checked.
	 */
	private boolean isIdCardTypeIncorrect() throws SinkerException {
		if (idCardType == null && provider.getValue(IdCardField.TYPE) == null) {
			createFieldEmptyError(IdCardField.TYPE);
			return true;
		}

		if (idCardType == null || idCardType.isDeprecated()) {
			createInvalidValueError(IdCardField.TYPE);
			return true;
		}

		return false;
	}

	private void checkOtherIdCardTypeField() throws SinkerException {
		IdCardFormatChecker.Result result = idCardFormatChecker.checkOtherIdCardType(provider.getValue(IdCardField.OTHER));
		processFormatCheckResult(IdCardField.OTHER, result);
	}

	private void checkSerial() throws SinkerException {
		IdCardFormatChecker.Result result = idCardFormatChecker.checkSerial(provider.getValue(IdCardField.SERIAL));
		processFormatCheckResult(IdCardField.SERIAL, result);
	}

	private void checkNumber() throws SinkerException {
		IdCardFormatChecker.Result result = idCardFormatChecker.checkNumber(provider.getValue(IdCardField.NUMBER));
		processFormatCheckResult(IdCardField.NUMBER, result);
	}

	private void checkSubdivisionCode(boolean codeSubdivisionRequired) throws SinkerException {
		IdCardFormatChecker.Result result = idCardFormatChecker.checkSubdivisionCode(provider.getValue(IdCardField.CODE_SUBDIVISION), codeSubdivisionRequired);
		processFormatCheckResult(IdCardField.CODE_SUBDIVISION, result);
	}

	/**
	 * Every other type needs the issuer, and so does a passport whose subdivision code is blank.
	 */
	private void checkIssuer() throws SinkerException {
		// для паспорта РФ с указанным кодом подразделения выдавший орган не обязателен
		boolean issuerRequired = idCardType != IdCardType.PASSPORT_RF || StringUtils.isBlank(provider.getValue(IdCardField.CODE_SUBDIVISION));
		IdCardFormatChecker.Result result = idCardFormatChecker.checkIssuer(provider.getValue(IdCardField.ISSUER), issuerRequired);
		processFormatCheckResult(IdCardField.ISSUER, result);
	}

	/**
	 * The two fields are tested for null separately, so both can be reported at once. Empty
	 * strings pass this test and fail later at the parse step. If either date does not parse, no
	 * date comparison runs.
	 */
	private void checkIssueDate(Date birthDate) throws px, SinkerException {
		if (!checkNotEmpty(IdCardField.ISSUE_DATE, IdCardField.DATE_DOC)) {
			return;
		}

		Optional<Date> issueDate = parseDateFromField(IdCardField.ISSUE_DATE);
		Optional<Date> docDate = parseDateFromField(IdCardField.DATE_DOC);

		if (!issueDate.isPresent() || !docDate.isPresent()) {
			return;
		}
		// Every date error below, except the type-related ones, is reported under the ISSUE_DATE
		// field name.
		String fieldName = provider.getFieldName(IdCardField.ISSUE_DATE);
		checkIssueDateByDateDoc(fieldName, issueDate.get(), docDate.get());
		if (birthDate != null) {
			checkIssueDateByOwnerBirthDate(fieldName, issueDate.get(), birthDate, docDate.get());
		}
	}

	/**
	 * Checks run in order, and each failure returns early: issue date before birth date gives
	 * DC-SICC004; then the minimum age for the type; then the rules specific to the type.
	 */
	private void checkIssueDateByOwnerBirthDate(String fieldName, Date issueDate, Date birthDate, Date docDate) throws px, SinkerException {
		if (issueDate.before(birthDate)) {
			errorsHandler.processError(fieldName, "DC-SICC004");
			return;
		}

		if (idCardType.getMinAge().isPresent()) {
			int minAge = idCardType.getMinAge().get();
			// Example: minAge 14, birth 10.05.2000, issue 09.05.2014 is before 10.05.2014, so
			// DC-SICC005 is reported on the TYPE field with 14.
			if (!IdCardCheckerUtils.canHaveIdCardAtAge(birthDate, issueDate, minAge)) {
				errorsHandler.processError(provider.getFieldName(IdCardField.TYPE), "DC-SICC005", minAge);
				return;
			}
		}

		// idCardType is non-null here because a null type returned earlier; types without a case
		// get no extra check.
		switch (idCardType) {
			case PASSPORT_RF:
				// Only the exact value "error", which is also the default when the property is
				// unset, enables the passport age checks below.
				String passport_term_validity_mode = SystemProperties.load("documents.passport_term_validity_mode", "error");
				if("error".equals(passport_term_validity_mode)) {
					// Example: birth 01.01.1970 gives date45 01.01.2015 and extDate45 01.04.2015.
					// A passport issued 10.10.2000 and checked on 01.04.2015 or later gives
					// DC-SICC006 with 45.
					Date date45 = DateUtils.addYears(birthDate, 45);
					if (issueDate.before(date45)) {
						Date extDate45 = DateUtils.addDays(date45, 90);
						if (docDate.compareTo(extDate45) >= 0) {
							errorsHandler.processError(fieldName, "DC-SICC006", 45);
							return;
						}
						// Reached only for passports issued before the 45th birthday. Issued
						// before the 20th birthday and checked on or after that birthday plus 90
						// days gives DC-SICC006 with 20.
						Date date20 = DateUtils.addYears(birthDate, 20);
						Date extDate20 = DateUtils.addDays(date20, 90);
						if (issueDate.before(date20) && (docDate.compareTo(extDate20) >= 0)) { // попадание в возрастные рамки 14-20 - проверка
							errorsHandler.processError(fieldName, "DC-SICC006", 20);
							return;
						}
					}
				}
				//для warning-режима дополнительная проверка не нужна

				break;

			case BIRTH_CERTIFICATE:
				// The error needs a document date strictly after the 14th birthday; on the
				// birthday itself nothing is reported.
				Date age14 = DateUtils.addYears(birthDate, 14);
				if (docDate.after(age14)) {
					errorsHandler.processError(provider.getFieldName(IdCardField.TYPE), "DC-SICC010");
					return;
				}

				break;
		}
	}

	/**
	 * The three checks are independent, with no return between them, so one call can report up to
	 * three problems under the same field name.
	 */
	private void checkIssueDateByDateDoc(String fieldName, Date issueDate, Date docDate) throws SinkerException {
		if (issueDate.after(docDate)) {
			errorsHandler.processError(fieldName, "DC-SICC003");
		}

		if (idCardType.getValidity().isPresent()) {
			IdCardValidityPeriod validityPeriod = idCardType.getValidity().get();
			// The expiry date is the issue date plus the period's amount in its time unit. A
			// document date after the expiry date gives DC-SICC008 with the period's description.
			if (!IdCardCheckerUtils.isIdCardActive(issueDate, docDate, validityPeriod)) {
				errorsHandler.processError(fieldName, "DC-SICC008", validityPeriod.getDescription());
			}
		}

		if (idCardType.getStartUseDate().isPresent()) {
			IdCardStartUseDate startUseDate = idCardType.getStartUseDate().get();
			// Computed as the first day of the start year and month; an issue date before it gives
			// DC-SICC009.
			Date minStartUseDate = IdCardCheckerUtils.getMinStartUseDate(startUseDate);
			if (IdCardCheckerUtils.isIdCardIssuedBeforeStartUseDate(issueDate, minStartUseDate)) {
				errorsHandler.processError(fieldName, "DC-SICC009", minStartUseDate);
			}
		}
	}

	/**
	 * The message argument is the provider's field description, and the error key is the
	 * provider's field name.
	 */
	private void createFieldEmptyError(IdCardField field) throws SinkerException {
		errorsHandler.processError(provider.getFieldName(field), "VE-REQUIRE", provider.getFieldDesc(field));
	}

	private void createInvalidValueError(IdCardField field) throws SinkerException {
		errorsHandler.processError(provider.getFieldName(field), "VE-SYNTAX", provider.getFieldDesc(field));
	}

	/**
	 * Reports every null field, not only the first, and returns false if any field is missing.
	 * With a throwing handler, the first missing field throws.
	 */
	private boolean checkNotEmpty(IdCardField... fields) throws SinkerException {
		boolean result = true;
		for (IdCardField field : fields) {
			if (provider.getValue(field) == null) {
				createFieldEmptyError(field);
				result = false;
			}
		}
		return result;
	}

	/**
	 * A non-null result from ValidatorUtils.validateDate and a ParseException both give DC-003012.
	 * The empty Optional makes the caller skip the comparisons.
	 */
	private Optional<Date> parseDateFromField(IdCardField field) throws SinkerException {
		try {
			if(ValidatorUtils.validateDate(provider.getValue(field)) != null) {
				errorsHandler.processError(provider.getFieldName(field), "DC-003012", provider.getFieldDesc(field));
				return Optional.empty();
			}
			return Optional.of(sdf.parse(provider.getValue(field)));
		} catch (ParseException e) {
			errorsHandler.processError(provider.getFieldName(field), "DC-003012", provider.getFieldDesc(field));
			return Optional.empty();
		}
	}

	/**
	 * Maps each format result to a code. IS_EMPTY and IS_NOT_EMPTY get the type name and the field
	 * description as arguments. A Result constant with no case here throws
	 * IllegalArgumentException.
	 */
	private void processFormatCheckResult(IdCardField field, IdCardFormatChecker.Result result) throws SinkerException {
		switch (result) {
			case OK:
				break;
			case IS_EMPTY_FOR_ALL:
				createFieldEmptyError(field);
				break;
			case IS_EMPTY:
				errorsHandler.processError(provider.getFieldName(field), "DC-SICC001", idCardType.getName(), provider.getFieldDesc(field));
				break;
			case IS_NOT_EMPTY:
				errorsHandler.processError(provider.getFieldName(field), "DC-SICC002", idCardType.getName(), provider.getFieldDesc(field));
				break;
			case INVALID:
				createInvalidValueError(field);
				break;
			default:
				throw new IllegalArgumentException("Неизвестный результат проверки: " + result);
		}
	}

}
