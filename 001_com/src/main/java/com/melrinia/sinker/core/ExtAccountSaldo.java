package com.melrinia.sinker.core;

/**
 * Остаток по внешнему счету.
 */
public class ExtAccountSaldo extends AccountSaldo {
}
