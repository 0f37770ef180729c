/*
 * Collecting error handler that keeps the first message per field name. getErrors returns the live
 * map, not a copy.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import com.melrinia.sinker.util.Messages;

import java.util.HashMap;
import java.util.Map;

public class SingleValidationErrorForOneFieldSaver implements IValidationErrorsHandler {

	private Map<String, String> errors = new HashMap<>();

	@Override
	public void processError(String fieldName, String errorCode, Object... args) {
		// putIfAbsent drops later messages for the same field. Example: DC-SICC003 and then
		// DC-SICC008 on the issue date leave only the DC-SICC003 message.
		errors.putIfAbsent(fieldName, getMessage(errorCode, args));
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	private String getMessage(String errorCode, Object... args) {
		return Messages.get(errorCode, args);
	}
}
