/*
 * Holds a client employee's personal and job details and identity document data as public fields
 * on the VelnovioOrm base, with no behaviour of its own.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * Сведения о сотруднике клиента
 */
public class ClientEmployee extends VelnovioOrm {

  public long externalId;
  public String name;
  public String lastName;
  public String firstName;
  public String patronymic;
  public String position;
  public String status;
  public int departmentCode;
  public String role;
  public String snils;

  // удостоверение личности сотрудника
  public String z0IdCardType;
  public String z0IdCardSerial;
  public String z0IdCardNumber;
  public Date z0IdCardIssueDate;
  public String z0IdCardIssuer;
  public String z0IdCardCodeSubdivision;
  public String z0IdCardOther;
}
