/*
 * Stored link from one document (linkedType, linkedId) to another (targetType, targetId), with an
 * xstatus; toString lists all five fields.
 */
package com.melrinia.sinker.core;

/**
 * Связь двух документов.
 */
public class DocLinks extends VelnovioOrm {
  public String linkedType;
  public Long linkedId;
  public String targetType;
  public Long targetId;
  public Long xstatus;

  @Override
  public String toString() {
    return "DocLinks[linkedType=" + linkedType + ", linkedId=" + linkedId + ", targetType=" + targetType
        + ", targetId=" + targetId + ", xstatus=" + xstatus + "]";
  }
}
