package com.melrinia.sinker.services.impl.id_cards.common_checks;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.impl.id_cards.common_checks.provider.IdCardFieldsProvider;

import java.util.Date;
import java.util.Map;

/**
 * Проверка документов, удостоверяющих личность, со сбором ошибок
 * (не более одной на поле) вместо выбрасывания исключения.
 */
public class IdCardValidator extends AbstractIdCardValidator {

	/**
	 * The same object passed to super as errorsHandler, kept typed so that getErrors can be
	 * reached.
	 */
	private final SingleValidationErrorForOneFieldSaver validationHandler;

	public IdCardValidator(IdCardFieldsProvider provider) {
		super(new SingleValidationErrorForOneFieldSaver(), provider);
		// The cast holds because super received this very handler type one line above.
		this.validationHandler = (SingleValidationErrorForOneFieldSaver) this.errorsHandler;
	}

	/**
	 * @param codeSubdivisionRequired если true, то поле кода подразделения обязательно
	 */
	public Map<String, String> validate(boolean codeSubdivisionRequired) throws px, SinkerException {
		// Errors stay in one map for the instance's lifetime. Reusing the instance keeps earlier
		// errors, and first messages win.
		validateAndProcessErrors(codeSubdivisionRequired);
		return validationHandler.getErrors();
	}

	public Map<String, String> validate(boolean codeSubdivisionRequired, Date dateBirthday) throws px, SinkerException {
		validateAndProcessErrors(codeSubdivisionRequired, dateBirthday);
		return validationHandler.getErrors();
	}
}
