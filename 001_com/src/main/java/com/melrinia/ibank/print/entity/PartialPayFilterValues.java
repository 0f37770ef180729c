/*
 * Filter values for three payment document kinds, each with an operation type, an operation code
 * and its document cipher written both with and without a leading zero.
 */
package com.melrinia.ibank.print.entity;

public enum PartialPayFilterValues {

	//Входящий запрос клиента на оплату
	INCOMING_PAYMENT_REQUEST(-1, "16", new String[]{"02", "2"}),

	//Входящее инкассовое поручение
	INCOMING_ENCASHED_CONTRACT(-1, "16", new String[]{"06", "6"}),

	//Платежное поручение
	PAYMENT(-1, "16", new String[]{"01", "1"});

	private final int    operTypeValue;
	private final String operCodeValue;
	private final String[] payDocCiphers;

	PartialPayFilterValues(int operTypeValue, String operCodeValue, String[] payDocCiphers) {
		this.operTypeValue = operTypeValue;
		this.operCodeValue = operCodeValue;
		this.payDocCiphers = payDocCiphers;
	}

	public final int getOperTypeValue() {
		return operTypeValue;
	}

	public final String getOperCodeValue() {
		return operCodeValue;
	}

	public final String[] getPayDocCiphers() {
		return payDocCiphers;
	}

	/**
	 * Strips one leading doc/ and upper-cases the rest before valueOf, so doc/payment yields
	 * PAYMENT; an unknown name throws IllegalArgumentException.
	 */
	public static PartialPayFilterValues getDocTypeFilter(String docType) {
		if (docType.startsWith("doc/")) {
			docType = docType.substring(4);
		}
		return valueOf(docType.toUpperCase());
	}
}
