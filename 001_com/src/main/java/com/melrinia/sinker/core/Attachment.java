/*
 * A file attached to document docId; getBytes returns the data array itself, not a copy.
 */
package com.melrinia.sinker.core;

/**
 * Приложенный к документу файл: тип содержимого и данные.
 */
public class Attachment extends VelnovioOrm {
  public Long docId;
  public String type;
  public String name;
  public byte[] data;

  public byte[] getBytes() {
    return data;
  }
}
