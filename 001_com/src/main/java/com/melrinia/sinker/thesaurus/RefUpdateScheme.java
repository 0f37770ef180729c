package com.melrinia.sinker.thesaurus;

/**
 * База, в которой хранится и обновляется справочник.
 */
public enum RefUpdateScheme {
	/** Общая база iBank.odb. */
	TUS_IBANK,
	/** База клиента. */
	TUS_CLIENT
}
