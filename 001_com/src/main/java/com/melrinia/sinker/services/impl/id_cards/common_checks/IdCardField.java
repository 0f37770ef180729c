package com.melrinia.sinker.services.impl.id_cards.common_checks;

/**
 * Keys used to ask the provider for a field's value, name and description.
 */
public enum IdCardField {
	TYPE,
	OTHER,
	SERIAL,
	NUMBER,
	ISSUER,
	ISSUE_DATE,
	CODE_SUBDIVISION,
	DATE_DOC //это дата текущего документа. Она является необходимой для проверки даты выдачи idCard
	;
}
