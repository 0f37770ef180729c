package com.melrinia.sinker.transport;

/**
 * Протокол доступа к ключам СКЗИ: файловое хранилище или токен/смарт-карта.
 */
public enum Protocol {
  FILE_PROTOCOL, MSKEY_PROTOCOL
}
