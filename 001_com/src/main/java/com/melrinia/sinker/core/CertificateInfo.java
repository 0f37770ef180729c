/*
 * Persistent row of a client key certificate: key id, sign group and certificate text.
 */
package com.melrinia.sinker.core;

/**
 * Сертификат ключа клиента.
 */
public class CertificateInfo extends VelnovioOrm {
  public String keyId;
  public int signGroup;
  public String cert;
}
