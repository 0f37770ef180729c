/*
 * Fixed lookup from IdCardField to external field names, filled once in the constructor. All eight
 * constants have an entry, so getFieldName returns null only for a null argument, through
 * HashMap.get.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks;

import java.util.HashMap;
import java.util.Map;

public class IdCardFieldsManager {

	private Map<IdCardField, String> fieldToNameMap = new HashMap<>();

	public IdCardFieldsManager() {
		fillDefaultMap();
	}

	public String getFieldName(IdCardField field) {
		return fieldToNameMap.get(field);
	}

	private void fillDefaultMap() {
		fieldToNameMap.put(IdCardField.TYPE, "IDCARD_TYPE");
		fieldToNameMap.put(IdCardField.OTHER, "IDCARD_OTHER");
		fieldToNameMap.put(IdCardField.SERIAL, "IDCARD_SERIAL");
		fieldToNameMap.put(IdCardField.NUMBER, "IDCARD_NUMBER");
		fieldToNameMap.put(IdCardField.ISSUER, "IDCARD_ISSUER");
		fieldToNameMap.put(IdCardField.ISSUE_DATE, "IDCARD_ISSUE_DATE");
		fieldToNameMap.put(IdCardField.CODE_SUBDIVISION, "IDCARD_CODE_SUBDIVISION");
		fieldToNameMap.put(IdCardField.DATE_DOC, "DATE_DOC");
	}
}
