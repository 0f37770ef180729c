/*
 * Static operations on documents kept in the client database: create, update, delete, save,
 * history and attachments. Every later change goes through storeDocument, which raises the version
 * and makes sure a ReplicationStatus row exists. Attachments are stored as separate Attachment
 * records. They are also listed in attribute A as text records, which toText writes and
 * ContentConverter.toContentList reads back. History is a newline-separated list of records in
 * attribute H. Because addHistory reads the document's status at call time, callers set the new
 * status before recording the action.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Хранение документов и вложений в БД клиента.
 * <p>
 * Атрибуты документа: A - вложения (записи ID, NAME, SIZE, TYPE), H - история (записи
 * {@link History}), CC - комментарий клиента, COM - комментарий банка, R - прочитан ("true"/"false"),
 * RCPT - получатели (id через ";"), SGS - ключи подписавших (через ";"), SGN - подписи (записи
 * KEY_ID, GROUP, TS, SIGN). Новый или измененный локально документ отмечается для репликации.
 */
public final class DocumentHandler {

	/** Состояния, в которых документ можно изменять. */
	static final Set<Status> EDITABLE = EnumSet.of(Status.NEW, Status.NEW_LOCAL, Status.DRAFT, Status.DRAFT_LOCAL,
			Status.ON_SIGN, Status.ON_SIGN_LOCAL);

	/** Состояния, в которых документ можно удалить. */
	static final Set<Status> REMOVABLE = EnumSet.of(Status.NEW, Status.NEW_LOCAL, Status.DRAFT, Status.DRAFT_LOCAL,
			Status.ON_SIGN, Status.ON_SIGN_LOCAL, Status.REJECTED);

	private DocumentHandler() {
	}

	/**
	 * The history record is added before the insert, so it carries the new NEW_LOCAL or
	 * DRAFT_LOCAL status. The replication row is inserted with the oid the insert returns. This
	 * path skips storeDocument, so the version is not raised here.
	 */
	public static long createDocument(IVelnovioDao dao, TypedContent content, ContentType contentType) throws SinkerException {
		PersistentDocument doc = new PersistentDocument();
		doc.type = content.getType();
		doc.status = (contentType == ContentType.DOCUMENT ? Status.NEW_LOCAL : Status.DRAFT_LOCAL).intValue();
		doc.content = ContentConverter.fromTypedContent(content);
		doc.setAttribule("R", "true");
		addHistory(doc, contentType == ContentType.DOCUMENT ? ActionType.SAVE : ActionType.SAVE_AS_DRAFT, null);
		try {
			Long oid = dao.insertOrm(doc);
			dao.insertOrm(new ReplicationStatus(oid, "add"));
			return oid;
		} catch (px e) {
			Handler.writeLog("DocumentHandler: " + Messages.get("CanNotSaveDocument"), e);
			throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
		}
	}

	/**
	 * @param readed значение признака прочтения
	 * @param clientComment комментарий клиента (CC)
	 * @param oa атрибут OA документа (передается как есть)
	 */
	public static void updateDocument(IVelnovioDao dao, TypedContent content, long docId, String readed,
			String clientComment, String oa, ContentType contentType) throws SinkerException {
		// The document is loaded again by id here, so changes a caller made to its own copy of the
		// document are not used.
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		Status status = Status.valueOf(doc.getStatus());
		if (!EDITABLE.contains(status)) {
			throw new SinkerException(4, Messages.get("DocCanNotBeChanged", status.getDescription()));
		}
		doc.content = ContentConverter.fromTypedContent(content);
		// A document that was ON_SIGN also drops back to NEW_LOCAL or DRAFT_LOCAL, since its
		// content changed.
		doc.status = (contentType == ContentType.DOCUMENT ? Status.NEW_LOCAL : Status.DRAFT_LOCAL).intValue();
		// Измененный документ подписывается заново
		doc.signGroups = 0;
		doc.setAttribule("SGS", null);
		doc.setAttribule("SGN", null);
		// The read flag, client comment and OA are overwritten with whatever the caller passes.
		// DocumentSaver passes the old CC and OA when it wants to keep them.
		doc.setAttribule("R", readed);
		doc.setAttribule("CC", clientComment);
		doc.setAttribule("OA", oa);
		addHistory(doc, contentType == ContentType.DOCUMENT ? ActionType.SAVE : ActionType.SAVE_AS_DRAFT, null);
		storeDocument(dao, doc);
	}

	/**
	 * Документ, не переданный в банк, удаляется из БД со вложениями и связями; переданный
	 * помечается удаленным для репликации.
	 */
	public static void deleteDocument(IVelnovioDao dao, Long docId) throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		Status status = Status.valueOf(doc.getStatus());
		// REMOVABLE also allows REJECTED, which EDITABLE does not.
		if (!REMOVABLE.contains(status)) {
			throw new SinkerException(4, Messages.get("DocCanNotBeDeleted", status.getDescription()));
		}
		try {
			// Without an external ID the document was never sent to the bank, so everything is
			// removed. The order is attachments, links where the document is on either side, the
			// document itself, and finally its replication row, so nothing is left to replicate.
			if (doc.getExternalID() == null) {
				for (Content attach : ContentConverter.toContentList(doc.getAttribule("A"))) {
					dao.deleteOrm(Long.valueOf(attach.get("ID")));
				}
				for (DocLinks link : dao.listDocLinks(docId, null)) {
					dao.deleteOrm(link.oid);
				}
				for (DocLinks link : dao.listDocLinks(null, docId)) {
					dao.deleteOrm(link.oid);
				}
				dao.deleteOrm(docId);
				dao.deleteReplicationStatus(docId);
			} else {
				// The status is set before addHistory so the DELETE record shows DELETED_LOCAL. An
				// existing replication row has its action replaced with "delete", which overrides
				// a pending "update".
				doc.status = Status.DELETED_LOCAL.intValue();
				addHistory(doc, ActionType.DELETE, null);
				dao.updateOrm(doc);
				ReplicationStatus rs = dao.loadReplicationStatus(docId);
				if (rs == null) {
					dao.insertOrm(new ReplicationStatus(docId, "delete"));
				} else {
					rs.action = "delete";
					dao.updateOrm(rs);
				}
			}
		} catch (px e) {
			Handler.writeLog("DocumentHandler: " + Messages.get("CanNotDeleteDocument"), e);
			throw new SinkerException(4, Messages.get("CanNotDeleteDocument"), e);
		}
	}

	/**
	 * Сохраняет документ с новой версией и отмечает его для репликации.
	 */
	public static void storeDocument(IVelnovioDao dao, PersistentDocument doc) throws SinkerException {
		// The version is raised in memory before the update runs. An existing replication row
		// keeps its action, so a never-sent document stays "add" however often it is saved.
		doc.version++;
		try {
			dao.updateOrm(doc);
			if (dao.loadReplicationStatus(doc.oid) == null) {
				dao.insertOrm(new ReplicationStatus(doc.oid, doc.getExternalID() == null ? "add" : "update"));
			}
		} catch (px e) {
			Handler.writeLog("DocumentHandler: " + Messages.get("CanNotSaveDocument"), e);
			throw new SinkerException(4, Messages.get("CanNotSaveDocument"), e);
		}
	}

	/**
	 * Добавляет в историю документа запись о действии в его текущем состоянии.
	 */
	public static void addHistory(PersistentDocument doc, ActionType action, String motive) {
		History history = new History();
		history.setActionTime(new Date());
		history.setStatus(Status.valueOf(doc.getStatus()));
		history.setActionType(action);
		history.setMotive(motive);
		appendHistory(doc, history.generateDocsHistory());
	}

	static void appendHistory(PersistentDocument doc, String record) {
		String h = doc.getAttribule("H");
		// Example: with an empty H and record r, H becomes "r". With H "a", it becomes "a\nr".
		doc.setAttribule("H", h == null || h.isEmpty() ? record : h + "\n" + record);
	}

	public static void validateAttachSizes(IVelnovioDao dao, List<Long> sizes, Long docId, String docType) throws SinkerException {
		// Without names, a list of nulls of the same length is passed, so index i still lines up
		// with sizes.
		validateAttachSizes(dao, sizes, java.util.Collections.nCopies(sizes.size(), null), docId, docType);
	}

	/**
	 * @param names имена вложений в порядке sizes (для сообщения о превышении размера)
	 */
	public static void validateAttachSizes(IVelnovioDao dao, List<Long> sizes, List<String> names, Long docId, String docType) throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		// The document must have the given type, otherwise the id is rejected as bad. Sizes are
		// then checked one by one, and the first failure from AttachChecker stops the loop.
		if (!doc.getType().equals(docType)) {
			throw new SinkerException(4, Messages.get("DocBadID", String.valueOf(docId)));
		}
		for (int i = 0; i < sizes.size(); i++) {
			AttachChecker.checkAttach(names.get(i), sizes.get(i), dao);
		}
	}

	/**
	 * Сохраняет вложение (копию данных attach) в документ.
	 *
	 * @return id нового вложения
	 */
	public static Long saveAttach(IVelnovioDao dao, Long docId, Attachment attach, String name, long size, boolean copy)
			throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		AttachChecker.checkAttach(name, size, dao);
		Attachment a = new Attachment();
		a.docId = docId;
		a.type = attach.type;
		a.name = name;
		// When copy is false, the stored attachment shares the caller's byte array.
		a.data = copy ? attach.getBytes().clone() : attach.getBytes();
		try {
			// The attachment is inserted first because its new id is needed for the A record. The
			// document is then saved with the new record and a SAVE_ATTACH history entry that uses
			// the name as motive.
			Long id = dao.insertOrm(a);
			Content record = new Content();
			record.put("ID", id);
			record.put("NAME", name);
			record.put("SIZE", size);
			record.put("TYPE", a.type);
			List<Content> attaches = ContentConverter.toContentList(doc.getAttribule("A"));
			attaches.add(record);
			doc.setAttribule("A", toText(attaches));
			addHistory(doc, ActionType.SAVE_ATTACH, name);
			storeDocument(dao, doc);
			return id;
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotSaveAttach"), e);
		}
	}

	public static void deleteAttach(IVelnovioDao dao, Long docId, Long attachId) throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		List<Content> attaches = ContentConverter.toContentList(doc.getAttribule("A"));
		Content removed = null;
		for (Content c : attaches) {
			// Ids are compared as strings. If the same ID appears more than once, the last
			// matching record is removed.
			if (String.valueOf(attachId).equals(c.get("ID"))) {
				removed = c;
			}
		}
		if (removed == null) {
			throw new SinkerException(4, Messages.get("AttachBadID", String.valueOf(attachId)));
		}
		attaches.remove(removed);
		try {
			dao.deleteOrm(attachId);
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotDeleteAttach"), e);
		}
		// When the last attachment is removed, A is set to null rather than to an empty string.
		doc.setAttribule("A", attaches.isEmpty() ? null : toText(attaches));
		addHistory(doc, ActionType.DELETE_ATTACH, removed.get("NAME"));
		storeDocument(dao, doc);
	}

	/**
	 * Вложение, разобранное как контент его типа.
	 */
	public static TypedContent loadAttach(IVelnovioDao dao, long id) throws SinkerException {
		Attachment a = loadAttachment(dao, id);
		try {
			// The bytes are parsed as content of the attachment's own type, and DOC_TYPE is added
			// so the caller can see that type.
			TypedContent content = ContentConverter.toNamedTypedContentWithType(a.type, new ByteArrayInputStream(a.getBytes()));
			content.put("DOC_TYPE", a.type);
			return content;
		} catch (IOException e) {
			throw new SinkerException(4, Messages.get("CanNotGetAttach"), e);
		}
	}

	public static byte[] loadRawAttachForSign(IVelnovioDao dao, Long id) throws SinkerException {
		return loadAttachment(dao, id).getBytes();
	}

	public static byte[] loadRawAttach(IVelnovioDao dao, Long id) throws SinkerException {
		return loadAttachment(dao, id).getBytes();
	}

	static Attachment loadAttachment(IVelnovioDao dao, long id) throws SinkerException {
		Object o;
		try {
			o = dao.load(id);
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotGetAttach"), e);
		}
		// instanceof is false for null too, so a missing record and a record of another class both
		// give AttachBadID.
		if (!(o instanceof Attachment)) {
			throw new SinkerException(4, Messages.get("AttachBadID", String.valueOf(id)));
		}
		return (Attachment) o;
	}

	/**
	 * Текстовая форма записей (обратная ContentConverter.toContentList).
	 */
	static String toText(List<Content> records) {
		// Records are separated by "\n" and fields by a tab, written as key=value, with null
		// written as empty. Example: {ID=5, NAME=a.pdf} becomes "ID=5\tNAME=a.pdf". The field
		// order follows the record's entrySet.
		StringBuilder sb = new StringBuilder();
		for (Content record : records) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			boolean first = true;
			for (java.util.Map.Entry<String, String> e : record.entrySet()) {
				if (!first) {
					sb.append('\t');
				}
				sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
				first = false;
			}
		}
		return sb.toString();
	}
}
