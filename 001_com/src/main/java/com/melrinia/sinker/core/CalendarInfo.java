/*
 * Persistent calendar row holding only the date it marks.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * Календарь: выходной (праздничный) день.
 */
public class CalendarInfo extends VelnovioOrm {
  public Date date;
}
