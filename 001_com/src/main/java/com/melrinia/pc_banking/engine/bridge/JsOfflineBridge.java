/*
 * Implements JsBridge by asking the page for everything: resources and dialog answers come from
 * calls through WebEngineJsCaller. Their JSON text results are parsed into maps here. Document
 * definitions are built once per group by DefConverter and cached in a concurrent map, so later
 * requests for the same group skip both the page call and the conversion. Dialog methods turn a
 * null page answer into a null result, while a missing resource raises an error.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.DefConverter;
import com.melrinia.sinker.JsBridge;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.util.xml.XMLElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Реализация {@link JsBridge} встроенного движка: ресурсы прошивок и диалоги дает объект страницы
 * (функции getResource, showDbPassDialog, showExtAuthDialog, showUpdateConfirmDialog,
 * showSplashWorker, hideSplashWorker), вызываемый через {@link WebEngineJsCaller}.
 */
public class JsOfflineBridge implements JsBridge {

	private final WebEngineJsCaller caller;
	/**
	 * Cache keyed by group name and shared by every thread that calls the bridge.
	 */
	private final Map<String, XMLElement> defs = new ConcurrentHashMap<>();

	public JsOfflineBridge(WebEngineJsCaller caller) {
		this.caller = caller;
	}

	/**
	 * Описание документа строится из ресурса так же, как в PcBankingJsBridge: группы "doc/..."
	 * берутся из одноименного модуля, остальные - из модуля "documentBrowser".
	 */
	@Override
	public XMLElement getXmlDef(String group) throws Exception {
		// Lookup and put are separate steps, so two threads missing the same group at once both
		// build it; the later put replaces the earlier one.
		XMLElement result = defs.get(group);
		if (result == null) {
			// Example: group "doc/payment" reads module "doc/payment", which getResourceAsString
			// shortens to "payment"; group "accounts" reads module "documentBrowser".
			String module = group.startsWith("doc/") ? group : "documentBrowser";
			result = new DefConverter().convert(getResource(module, group));
			defs.put(group, result);
		}
		return result;
	}

	@Override
	public Map getResource(String module, String file) throws Exception {
		return OfflineUtils.parseObject(getResourceAsString(module, file), Map.class);
	}

	/**
	 * Префикс "doc/" модуля отбрасывается: "doc/ru" - модуль "ru".
	 */
	@Override
	public String getResourceAsString(String module, String file) throws Exception {
		String moduleName = module.startsWith("doc/") ? module.substring(4) : module;
		// The page may answer with a Promise, and call then blocks until it settles, so this must
		// not run on the JavaFX thread.
		Object json = caller.call("getResource", moduleName, file);
		// Both JavaScript null and undefined arrive here as null.
		if (json == null) {
			throw new IllegalStateException("Ресурс '" + file + "' модуля '" + moduleName + "' не найден");
		}
		return json.toString();
	}

	@Override
	public Map getMeta(String lang) throws Exception {
		return getResource(lang, "doc/meta");
	}

	@Override
	public Map<String, Object> showExtAuthDialog(String sessionId, String authType, Map<String, Object> props) throws Exception {
		// props travel as JSON text because page calls take only strings, numbers and booleans.
		return toMap(caller.call("showExtAuthDialog", sessionId, authType, OfflineUtils.formatToJson(props)));
	}

	@Override
	public Map<String, String> showDbPassDialog(String clientId, String clientName) throws Exception {
		return toMap(caller.call("showDbPassDialog", clientId, clientName));
	}

	/**
	 * Подтверждением считается только true.
	 */
	@Override
	public boolean showUpdateConfirmDialog() throws Exception {
		// A false, null or non-boolean answer counts as refusal.
		return Boolean.TRUE.equals(caller.call("showUpdateConfirmDialog"));
	}

	@Override
	public void showSplashWorker(String text) throws Exception {
		caller.call("showSplashWorker", text);
	}

	@Override
	public void hideSplashWorker() throws Exception {
		caller.call("hideSplashWorker");
	}

	/**
	 * Ответ диалога - объект (текст JSON); отмена (null) дает null.
	 */
	private static <T> T toMap(Object json) throws Exception {
		return json == null ? null : (T) OfflineUtils.parseObject(json.toString(), Map.class);
	}
}
