package com.melrinia.sinker.core.document;

/**
 * Вид сохраняемого содержимого.
 */
public enum ContentType {
	/** Документ */
	DOCUMENT,
	/** Черновик */
	DRAFT,
	/** Шаблон */
	TEMPLATE
}
