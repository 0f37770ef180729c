/*
 * Static factory for progress messages sent during synchronisation. makeInsert opens an action row
 * with an ID and text. The makeUpdate overloads later send a new status and text for the same ID,
 * optionally with a title. All messages use the target name action.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.web.protocol.Content;

/**
 * Сообщения о ходе синхронизации для страницы: строка действия id (insert) и ее последующие
 * изменения (update) со статусом OK/ERR.
 */
public final class ActionInfo {

	private ActionInfo() {
	}

	public static ServerResponse makeInsert(String id, String text) {
		Content c = new Content();
		c.put("ID", id);
		c.put("TEXT", text);
		return new ServerResponse("insert", c, "action");
	}

	public static ServerResponse makeUpdate(String id, String status, String text) {
		Content c = new Content();
		c.put("ID", id);
		c.put("STATUS", status);
		c.put("TEXT", text);
		return new ServerResponse("update", c, "action");
	}

	public static ServerResponse makeUpdate(String id, String status, String title, String text) {
		// Builds the three-field update first, then adds TITLE by casting the response data back
		// to the Content it was created with.
		ServerResponse r = makeUpdate(id, status, text);
		((Content) r.data).put("TITLE", title);
		return r;
	}
}
