/*
 * Immutable holder of the two sync timestamps; the constructor turns null, empty or blank text
 * into null so callers only have to test for null.
 */
package com.melrinia.sinker;

/**
 * Отметки времени синхронизации клиента на начало сеанса (ClientSyncInfo): сведения о клиенте
 * (syncTimestamp) и документы, их статусы и выписка (docsTimestamp). Значения сервера, формат
 * dd.MM.yyyy HH:mm:ss; null - синхронизации еще не было.
 */
public class SyncParams {

	private final String syncTimestamp;
	private final String docsTimestamp;

	public SyncParams(String syncTimestamp, String docsTimestamp) {
		// Both "" and "   " become null, while any other text is kept exactly, without trimming.
		this.syncTimestamp = empty(syncTimestamp) ? null : syncTimestamp;
		this.docsTimestamp = empty(docsTimestamp) ? null : docsTimestamp;
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public String getSyncTimestamp() {
		return syncTimestamp;
	}

	public String getDocsTimestamp() {
		return docsTimestamp;
	}
}
