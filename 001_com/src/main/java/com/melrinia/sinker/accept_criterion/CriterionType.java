package com.melrinia.sinker.accept_criterion;

/**
 * Вид критерия акцепта документа.
 */
public enum CriterionType {
	/** Превышение лимита статьи бюджета. */
	BUDGET_ITEM,
	/** Договор (номер, состояние, срок действия). */
	CONTRACT,
	/** Получатель (банк, наименование). */
	RECIPIENT,
	/** Получатель в черном списке. */
	BLACK_LIST,
	/** Лимит платежей. */
	LIMIT,
	/** Правило акцепта. */
	RULE
}
