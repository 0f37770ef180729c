/*
 * Names the two actions applied to a document link: adding it or removing it.
 */
package com.melrinia.sinker.core.document;

/**
 * Действие над связью документов.
 */
public enum LinkAction {
	ADD,
	REMOVE
}
