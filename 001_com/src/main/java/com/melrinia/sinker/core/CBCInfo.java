package com.melrinia.sinker.core;

/**
 * Хранимая таблица; полей программа не читает.
 */
public class CBCInfo extends VelnovioOrm {
}
