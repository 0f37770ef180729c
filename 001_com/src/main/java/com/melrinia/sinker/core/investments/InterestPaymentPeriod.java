/*
 * Maps the four stored interest payment codes, 0 to 3, to constants with Russian descriptions.
 * valueOf(Integer) is the only way back from a code to a constant.
 */
package com.melrinia.sinker.core.investments;

/**
 * Периодичность выплаты процентов по вкладу.
 */
public enum InterestPaymentPeriod {
	AT_END(0, "В конце срока"),
	MONTHLY(1, "Ежемесячно"),
	QUARTERLY(2, "Ежеквартально"),
	CAPITALIZATION(3, "Капитализация");

	private final int code;
	private final String description;

	InterestPaymentPeriod(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Linear scan: 3 gives CAPITALIZATION and 4 throws IllegalArgumentException. A null code
	 * throws NullPointerException when it is unboxed for ==.
	 */
	public static InterestPaymentPeriod valueOf(Integer code) {
		for (InterestPaymentPeriod p : values()) {
			if (p.code == code)
				return p;
		}
		throw new IllegalArgumentException("Неизвестная периодичность выплаты процентов: " + code);
	}
}
