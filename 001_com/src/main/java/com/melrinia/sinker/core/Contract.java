/*
 * Stored contract row: number, date, inn, kpp and an int status code.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * Договор клиента с контрагентом.
 */
public class Contract extends VelnovioOrm {
  public Long id;
  public String number;
  public Date date;
  public String inn;
  public String kpp;
  public int status;
}
