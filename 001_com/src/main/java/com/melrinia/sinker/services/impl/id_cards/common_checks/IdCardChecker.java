/*
 * Validator wired to the throwing handler. check returns normally only when no problem is found;
 * otherwise the first problem surfaces as SinkerException. The birth-date overload adds the
 * owner-age checks.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.impl.id_cards.common_checks.provider.IdCardFieldsProvider;

import java.util.Date;

public class IdCardChecker extends AbstractIdCardValidator {

	public IdCardChecker(IdCardFieldsProvider provider) {
		super(new ExceptionGeneratorForValidationErrors(), provider);
	}

	public void check(boolean codeSubdivisionRequired, Date dateBirthday) throws px, SinkerException {
		validateAndProcessErrors(codeSubdivisionRequired, dateBirthday);
	}

	public void check(boolean codeSubdivisionRequired) throws px, SinkerException {
		validateAndProcessErrors(codeSubdivisionRequired);
	}
}
