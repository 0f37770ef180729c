/*
 * Stored replication mark pairing a document oid with an action string; the no-argument
 * constructor leaves both fields null.
 */
package com.melrinia.sinker.core;

/**
 * Отметка для репликации: действие над записью ("add", "delete") по ее oid.
 */
public class ReplicationStatus extends VelnovioOrm {
  public Long doc_id;
  public String action;

  public ReplicationStatus() {
  }

  public ReplicationStatus(Long docId, String action) {
    this.doc_id = docId;
    this.action = action;
  }
}
