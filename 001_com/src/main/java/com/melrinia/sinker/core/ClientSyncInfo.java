/*
 * Stored client sync record with an id, a database password and two timestamp strings; toString
 * lists every field except password.
 */
package com.melrinia.sinker.core;

/**
 * Сведения о синхронизации клиента: идентификатор, пароль БД, отметки времени.
 */
public class ClientSyncInfo extends VelnovioOrm {
  public String clientId;
  public String password;
  public String syncTimestamp;
  public String docsTimestamp;

  @Override
  public String toString() {
    return "clientId=" + clientId + ";syncTimestamp=" + syncTimestamp + ";docsTimestamp=" + docsTimestamp;
  }
}
