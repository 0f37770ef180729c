/*
 * Error handler that ignores the field name and throws SinkerException code 4 with the message for
 * the code and arguments, so the first reported problem ends validation.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.util.Messages;

public class ExceptionGeneratorForValidationErrors implements IValidationErrorsHandler {
	@Override
	public void processError(String fieldName, String errorCode, Object... args) throws SinkerException {
		throw new SinkerException(4, Messages.get(errorCode, args));
	}
}
