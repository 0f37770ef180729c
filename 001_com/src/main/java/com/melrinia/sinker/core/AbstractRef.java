/*
 * Base of reference-book rows: the bank-side identifier, a version and a pending-change flag, held
 * in public fields that the accessors also read and write.
 */
package com.melrinia.sinker.core;

/**
 * A row of a reference book: its identifier in the bank (externalId), version and the flag of a
 * change waiting for the bank's confirmation.
 */
public abstract class AbstractRef extends VelnovioOrm {
  public long externalId;
  public int version;
  public boolean waitCommit;

  public Long getExternalId() {
    return externalId;
  }

  public void setExternalId(Long externalId) {
    // null is stored as 0, so getExternalId never returns null and reports 0 for an unset id.
    this.externalId = externalId == null ? 0 : externalId;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public boolean isWaitCommit() {
    return waitCommit;
  }

  public void setWaitCommit(boolean waitCommit) {
    this.waitCommit = waitCommit;
  }
}
