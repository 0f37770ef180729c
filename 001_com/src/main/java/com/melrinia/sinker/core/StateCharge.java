/*
 * Stored row whose single content string is kept exactly as the bank sent it.
 */
package com.melrinia.sinker.core;

/**
 * Госпошлина из справочника банка: поля записи, как их прислал банк, строками КЛЮЧ=значение (программа их не разбирает,
 * страница получает их списком).
 */
public class StateCharge extends VelnovioOrm {
  public String content;
}
