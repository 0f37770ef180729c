/*
 * Stored row whose single content string holds the bank's page text, unparsed.
 */
package com.melrinia.sinker.core;

/**
 * Текст банка для страницы: поля записи, как их прислал банк, строками КЛЮЧ=значение (программа их не разбирает,
 * страница получает их списком).
 */
public class WebTexts extends VelnovioOrm {
  public String content;
}
