package com.melrinia.sinker.accept_criterion;

/**
 * Состояние акцепта документа по критерию.
 */
public enum CriterionState {
	/** Ожидает акцепта. */
	WAITING,
	/** Акцептован. */
	ACCEPTED,
	/** Отказано в акцепте. */
	REJECTED
}
