/*
 * Declares what the page side provides to the Java code. It loads firmware resources as XML, maps
 * or strings, and language metadata. It also shows dialogs for external authentication, database
 * password entry and update confirmation, plus a busy splash. Every method may throw any
 * exception, so callers must handle failures from the page side.
 */
package com.melrinia.sinker;

import com.melrinia.util.xml.XMLElement;

import java.util.Map;

/**
 * Связь с веб-страницей: ресурсы прошивок (описания документов, метаданные) и диалоги, которые
 * показывает страница.
 */
public interface JsBridge {

	XMLElement getXmlDef(String group) throws Exception;

	Map getResource(String module, String file) throws Exception;

	String getResourceAsString(String module, String file) throws Exception;

	Map getMeta(String lang) throws Exception;

	Map<String, Object> showExtAuthDialog(String sessionId, String authType, Map<String, Object> props) throws Exception;

	Map<String, String> showDbPassDialog(String clientId, String clientName) throws Exception;

	boolean showUpdateConfirmDialog() throws Exception;

	void showSplashWorker(String text) throws Exception;

	void hideSplashWorker() throws Exception;
}
