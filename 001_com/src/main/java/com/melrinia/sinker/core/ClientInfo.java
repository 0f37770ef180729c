/*
 * Single stored row whose content is the JSON text that ClientInfoData parses.
 */
package com.melrinia.sinker.core;

/**
 * Сведения о клиенте (JSON), одна запись в БД клиента.
 */
public class ClientInfo extends VelnovioOrm {
  public String content;
}
