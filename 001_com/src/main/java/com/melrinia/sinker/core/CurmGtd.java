/*
 * Stored row pairing a gtd string with a unc string.
 */
package com.melrinia.sinker.core;

/**
 * ГТД по контракту валютного контроля.
 */
public class CurmGtd extends VelnovioOrm {
  public String gtd;
  public String unc;
}
