/*
 * Shared fields of all address levels; each level is its own subclass, listed from top to bottom
 * in TYPES. An object points to its parent through parentCode, and index may hold several postal
 * codes joined by ";".
 */
package com.melrinia.sinker.core;

/**
 * Адресный объект ФИАС (claddr.odb): код, код родителя, тип ("г", "ул" ...), наименование и
 * почтовые индексы через ";".
 */
public class CladdrObject extends VelnovioOrm {
  /** Уровни в порядке: регион, район, город, населенный пункт, улица. */
  public static final Class<?>[] TYPES = { CladdrRegion.class, CladdrDistrict.class, CladdrCity.class,
      CladdrSettlement.class, CladdrStreet.class };

  public long code;
  public long parentCode;
  public String type;
  public String name;
  public String index;

  public long getCode() {
    return code;
  }

  public String getIndex() {
    return index;
  }
}
