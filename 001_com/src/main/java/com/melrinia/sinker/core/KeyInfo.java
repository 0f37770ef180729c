/*
 * Holds a key's data, owner name, status and identity document details as public fields on the
 * VelnovioOrm base.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class KeyInfo extends VelnovioOrm {
  public long id;
  public String ownerFIO;
  public int type;
  public int group;
  public Date zzBeginDate;
  public Date endDate;
  public Date lastLoginTime;
  public int status;
  public String zChipType;
  /**
   * Boxed Long, so an unset employee link stays null, unlike the primitive fields.
   */
  public Long zzz0ClientEmployeeId;
  public String zzz0IdCardType;
  public String zzz0IdCardSerial;
  public String zzz0IdCardNumber;
  public Date zzz0IdCardIssueDate;
  public String zzz0IdCardIssuer;
  public String zzz0IdCardCodeSubdivision;
  public String zzz0IdCardOther;

  @Override
  public String toString(){
    // Only id and ownerFIO are printed, e.g. "id=7;ownerFIO=..."; all other fields are left out.
    StringBuilder sb = new StringBuilder();
    sb.append("id=").append(id);
    sb.append(";ownerFIO=").append(ownerFIO);

    return sb.toString();
  }

}
