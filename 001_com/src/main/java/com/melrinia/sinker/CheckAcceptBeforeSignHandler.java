/*
 * Runs the same acceptance check as before saving, but rejects a missing or blank DOC_ID with an
 * error.
 */
package com.melrinia.sinker;

/**
 * Проверка критериев акцепта перед подписью документа: как перед сохранением, DOC_ID обязателен.
 */
public class CheckAcceptBeforeSignHandler extends CheckAcceptBeforeSaveHandler {

	@Override
	boolean isDocumentRequired() {
		return true;
	}
}
