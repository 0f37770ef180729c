package com.melrinia.sinker.core;

/**
 * Хранимая таблица; полей программа не читает.
 */
public class StateCharge extends VelnovioOrm {
}
