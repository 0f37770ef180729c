/*
 * Step outcomes; ActionFlow stops a script only on AR_ERROR.
 */
package com.melrinia.sinker.update.action;

/**
 * Итог шага: выполнен, не потребовался, ошибка.
 */
public enum ActionResultState {
    AR_OK, AR_CANCEL, AR_ERROR
}
