/*
 * Document types covered by a limit; fromDocType accepts the type with or without the "doc/"
 * prefix, so "payment" and "doc/payment" both give PAYMENT, while null or an unknown type gives
 * null.
 */
package com.melrinia.sinker.accept_criterion;

/**
 * Документы, на которые распространяется лимит.
 */
public enum LimitDocType {
	PAYMENT("doc/payment"),
	CUR_PAYMENT("doc/cur_payment"),
	CUR_TRANSFER("doc/cur_transfer");

	private final String docType;

	LimitDocType(String docType) {
		this.docType = docType;
	}

	public String getDocType() {
		return docType;
	}

	/**
	 * @param docType тип документа, с префиксом "doc/" или без него
	 * @return вид с этим типом документа или null
	 */
	public static LimitDocType fromDocType(String docType) {
		for (LimitDocType type : values()) {
			if (type.docType.equals(docType) || type.docType.equals("doc/" + docType)) {
				return type;
			}
		}
		return null;
	}
}
