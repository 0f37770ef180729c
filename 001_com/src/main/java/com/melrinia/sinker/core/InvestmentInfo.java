/*
 * Stored row whose only field is the bank's content text, kept unparsed here.
 */
package com.melrinia.sinker.core;

/**
 * Депозитный продукт банка: поля записи, как их прислал банк, строками КЛЮЧ=значение (программа их не разбирает,
 * страница получает их списком).
 */
public class InvestmentInfo extends VelnovioOrm {
  public String content;
}
