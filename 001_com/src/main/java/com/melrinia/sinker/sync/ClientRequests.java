/*
 * Accumulates, in send order, the local ids of documents sent in one session, duplicates and nulls
 * included; the getter returns a read-only view that still reflects later additions.
 */
package com.melrinia.sinker.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Что клиент передал банку в текущем сеансе синхронизации: локальные id отправленных
 * документов. Следующие шаги сеанса по ним узнают, какие документы уже ушли.
 */
public class ClientRequests {

	private final List<Long> sentDocuments = new ArrayList<>();

	public void addSentDocument(Long docId) {
		sentDocuments.add(docId);
	}

	public List<Long> getSentDocuments() {
		return Collections.unmodifiableList(sentDocuments);
	}
}
