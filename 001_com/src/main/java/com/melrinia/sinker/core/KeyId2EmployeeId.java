/*
 * Stored row mapping a keyId string to an employeeId.
 */
package com.melrinia.sinker.core;

/**
 * Соответствие ключа сотруднику клиента.
 */
public class KeyId2EmployeeId extends VelnovioOrm {
  public String keyId;
  public Long employeeId;
}
