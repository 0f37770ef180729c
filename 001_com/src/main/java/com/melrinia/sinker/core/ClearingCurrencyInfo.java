package com.melrinia.sinker.core;

/**
 * Хранимая таблица; полей программа не читает.
 */
public class ClearingCurrencyInfo extends VelnovioOrm {
}
