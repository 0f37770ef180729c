/*
 * Document states, each with its stored int code and a Russian label. intValue and valueOf(int)
 * convert between state and code. toString prints the code, so a status concatenated into text or
 * a query shows its number.
 */
package com.melrinia.sinker.core.document;

/**
 * Состояние документа с его кодом в БД. toString дает код.
 */
public enum Status {
	NEW(0, "Новый"),
	READY(1, "Подписан"),
	DELIVERED_TO_CLIENT(2, "Доставлен"),
	IN_CATALOG(3, "В картотеке"),
	ACCEPTED(4, "Принят"),
	ON_EXECUTE(5, "На исполнении"),
	EXECUTED(6, "Исполнен"),
	REJECTED(7, "Отвергнут"),
	DELETED_AFTER_REJECT(8, "Удален после отвержения"),
	SUSPECT(9, "Требует подтверждения"),
	DRAFT(10, "Черновик"),
	FOR_ACCEPTANCE(11, "На акцепте"),
	SCHEDULED(13, "Запланирован"),
	SCHEDULED_CANCELED(14, "Отменен по расписанию"),
	SCHEDULED_EXECUTED(15, "Исполнен по расписанию"),
	ARCHIVED(16, "В архиве"),
	ON_SIGN(17, "На подписи"),
	NEW_LOCAL(100, "Новый (локальный)"),
	DRAFT_LOCAL(101, "Черновик (локальный)"),
	ON_SIGN_LOCAL(102, "На подписи (локальный)"),
	STATUS_1001(1001, "Состояние 1001"),
	STATUS_1002(1002, "Состояние 1002"),
	DELETED(9001, "Удален"),
	DELETED_LOCAL(9002, "Удален (локальный)"),
	DELETED_DRAFT_LOCAL(9003, "Черновик удален (локальный)");

	private final int code;
	private final String description;

	Status(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int intValue() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * An unknown code throws IllegalArgumentException.
	 */
	public static Status valueOf(int code) {
		// Linear scan over values(). The codes have gaps (no constant has 12, and 18 to 99 are
		// unused), so valueOf(12) throws.
		for (Status s : values()) {
			if (s.code == code)
				return s;
		}
		throw new IllegalArgumentException("Неизвестный код состояния документа: " + code);
	}

	@Override
	public String toString() {
		// Enum.valueOf(String) still matches the constant name, not this text: Status.valueOf("6")
		// throws, while valueOf(6) gives EXECUTED.
		return Integer.toString(code);
	}
}
