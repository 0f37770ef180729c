/*
 * Records one login attempt with its credential, channel, time and result, and sorts newest first
 * through compareTo.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * Сведения о входах пользователей
 */
public class LoginInfo extends VelnovioOrm implements Comparable{
  public long credentialId;
  public int credentialType;
  public String channel;
  public String zCredentialOwnerName;
  public String zLogin;
  public Date time;
  public String address;
  public String authResult;
  public int signGroup;

  public String region;
  public String isAllowed;

  // Типы ключей
  public static final int KEY = 0;
  /**
   * The credential type constants 0 to 5 index CREDENTIAL_NAMES, e.g. OTP (3) gives its fourth
   * entry.
   */
  public static final int ENVELOPE = 1;
  public static final int PASS = 2;
  public static final int OTP = 3;
  public static final int DOUBLE = 4;
  public static final int PIN_CODE = 5;

  // Названия способов аутентификации по типу ключа
  public static final String[] CREDENTIAL_NAMES = { "Ключ ЭП", "Обычная аутентификация", "Обычная аутентификация", "OTP-аутентификация", "Двухфакторная аутентификация", "Обычная аутентификация"};

  // Сортировка по убыванию времени входа
  @Override
  public int compareTo(Object obj) {
    // A later time sorts first and equal times give 0; the argument is cast to LoginInfo, and both
    // times must be non-null.
    if (this.time.after(((LoginInfo) obj).time)) {
      return -1;
    }
    else if (this.time.before(((LoginInfo) obj).time)) {
      return 1;
    }
    else {
      return 0;
    }
  }
}
