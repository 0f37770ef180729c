package com.melrinia.sinker.core.sign;

/**
 * Категория подписи документа.
 */
public enum SignCategory {
	/** Платежная: подписи по счету */
	PAYMENT,
	/** Неплатежная: подписи по типу документа */
	NON_PAYMENT,
	/** Смешанная: зависит от содержимого документа */
	MIXED
}
