/*
 * Collects one Content row per document for a list page. The caller calls append for each
 * document, and getVector then returns the same Vector that the rows were added to. Column values
 * come from the description of each document's own type. Service columns come from document
 * attributes, the replication table and the last history record. filterId is accepted but does not
 * affect the rows.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Строки списка документов для страницы: колонки по таблице "имя колонки - id поля" и служебные
 * ID, CT, ST (состояние), S (документ есть в банке), SS (ожидает отправки), C (комментарий банка),
 * COM (комментарий клиента), V (версия), T (время последнего действия), A (число вложений), R (прочитан).
 */
public class DocumentListBuilderWeb {

	private final IVelnovioDao dao;
	private final Hashtable<?, ?> mapTable;
	private final Vector<Content> rows = new Vector<>();

	/**
	 * @param filterId фильтр списка на странице (строки от него не зависят)
	 */
	public DocumentListBuilderWeb(IVelnovioDao dao, Hashtable mapTable, String filterId) {
		this.dao = dao;
		this.mapTable = mapTable;
	}

	public void append(Long id, PersistentDocument pd) throws SinkerException {
		ContentMeta meta = ContentConverter.getDocDef(pd.getType());
		Content row = new Content();
		for (Map.Entry<?, ?> e : mapTable.entrySet()) {
			// mapTable values are field ids stored as strings, so a non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			row.put((String) e.getKey(), meta.getStringValue(Integer.parseInt((String) e.getValue()), pd.getContent()));
		}
		row.put("ID", id);
		row.put("CT", pd.getType());
		row.put("ST", pd.getStatus());
		row.put("S", pd.getExternalID() == null ? "0" : "1");
		try {
			// SS is "1" whenever any replication row exists, whatever its action (add, update or
			// delete).
			row.put("SS", dao.loadReplicationStatus(pd.oid) == null ? "0" : "1");
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
		}
		row.put("C", pd.getAttribule("COM"));
		row.put("COM", pd.getAttribule("CC"));
		row.put("V", pd.getVersion());
		InfHistory history = HistoryParser.parseHistory(pd.getAttribule("H"));
		// T is the time of the last history record. It is null when there is no history or that
		// record has no time.
		row.put("T", history.getRecordCount() == 0 || history.getRecord(history.getRecordCount() - 1).getActionTime() == null ? null
				: DateUtils.formatDateTime(history.getRecord(history.getRecordCount() - 1).getActionTime()));
		// A is the number of attachment records parsed from attribute A, so 0 when the attribute
		// is absent.
		row.put("A", ContentConverter.toContentList(pd.getAttribule("A")).size());
		row.put("R", pd.getAttribule("R"));
		rows.add(row);
	}

	public Vector getVector() {
		return rows;
	}
}
