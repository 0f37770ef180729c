/*
 * Limit period with a stored integer code; fromCode searches the values in turn, so 1 gives DAY
 * and an unknown code such as 5 gives null.
 */
package com.melrinia.sinker.accept_criterion;

/**
 * Период, за который действует лимит платежей.
 */
public enum AcceptLimitType {
	/** Сумма одного документа. */
	DOCUMENT(0),
	/** Сумма документов за день. */
	DAY(1),
	/** Сумма документов за месяц. */
	MONTH(2);

	private final int code;

	AcceptLimitType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return тип с этим кодом или null
	 */
	public static AcceptLimitType fromCode(int code) {
		for (AcceptLimitType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
