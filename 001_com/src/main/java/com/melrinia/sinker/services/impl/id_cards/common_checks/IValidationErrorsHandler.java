/*
 * Callback that receives each validation problem as a field name, a message code and the message
 * arguments.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import com.melrinia.sinker.SinkerException;

public interface IValidationErrorsHandler {
	void processError(String fieldName, String errorCode, Object... args) throws SinkerException;
}
