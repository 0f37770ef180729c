/*
 * Serves firmware definitions and resources to the sinker engine from an in-memory map of module
 * name to file name to parsed JSON. It also forwards dialog and splash requests to the page as
 * commands through the JsCommandProcessor singleton. fromWebApp builds that map once, by reading
 * the web app's firmware index and every file the index lists, and later lookups only read it.
 * getXmlDef converts a definition on its first request and keeps the result in defs, so later
 * calls for the same group return the same XMLElement.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.engine.JsCommandProcessor.Command;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.JsBridge;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.util.xml.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Реализация {@link JsBridge}, берущая ресурсы прошивок из переданной карты модулей.
 */
public class PcBankingJsBridge implements JsBridge {

	/**
	 * Keyed by module name; each value is a map from file name to that file's parsed JSON object.
	 */
	private final Map<String, Object> firmwareResources;
	/**
	 * Cache of converted definitions keyed by group; entries are only ever added.
	 */
	private Map<String, Object> defs = new HashMap<>();

	public PcBankingJsBridge(Map<String, Object> firmwareResources) {
		this.firmwareResources = firmwareResources;
	}

	/**
	 * Ресурсы прошивок веб-приложения в том виде, в каком их передает страница: firmware/index.json
	 * перечисляет модули и их файлы, каждый файл - firmware/&lt;модуль&gt;/&lt;файл&gt;.json.
	 */
	@SuppressWarnings("unchecked")
	public static PcBankingJsBridge fromWebApp(AppStore appStore) throws IOException {
		Map<String, Object> resources = new HashMap<>();
		// The index's modules object maps each module name to a list of file names; for example,
		// module documentBrowser with file payment is read from
		// firmware/documentBrowser/payment.json.
		Map<String, Object> index = readJson(appStore, "firmware/index.json");
		for (Map.Entry<String, Object> module : ((Map<String, Object>) index.get("modules")).entrySet()) {
			Map<String, Object> files = new HashMap<>();
			for (Object file : (List<Object>) module.getValue())
				files.put((String) file, readJson(appStore, "firmware/" + module.getKey() + "/" + file + ".json"));
			resources.put(module.getKey(), files);
		}
		return new PcBankingJsBridge(resources);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readJson(AppStore appStore, String path) throws IOException {
		// try-with-resources closes the stream even when parsing fails; the bytes are decoded as
		// UTF-8 before parsing.
		try (InputStream in = appStore.getWebAppFileSecStream(path)) {
			return OfflineUtils.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
		}
	}

	@Override
	public XMLElement getXmlDef(String group) throws Exception {
		XMLElement result = (XMLElement)defs.get(group);
		if(result != null) {
			return result;
		}
		// Plain groups are looked up in the documentBrowser module. A group such as doc/payment is
		// looked up as file doc/payment in module payment, because getFirmwareResource strips the
		// doc/ prefix from the module name.
		String module = "documentBrowser";
		if(group.startsWith("doc/")) {
			module = group;
		}
		Map json = getFirmwareResource(module, group);
		DefConverter converter = new DefConverter();
		result = converter.convert(json);
		defs.put(group, result);
		return result;
	}

	@Override
	public Map getResource(String m, String group) throws Exception {
		return getFirmwareResource(m, group);
	}

	@Override
	public String getResourceAsString(String m, String group) throws Exception {
		return OfflineUtils.formatToJson(getFirmwareResource(m, group));
	}

	@Override
	public Map getMeta(String docLang) throws Exception {
		return getFirmwareResource(docLang, "doc/meta");
	}

	private Map getFirmwareResource(String module, String file) {
		// Only the module name loses the doc/ prefix; the file key keeps it. A missing module and
		// a missing file raise IllegalStateException with different messages.
		String moduleName = module.startsWith("doc/")? module.substring(4): module;
		Map res = (Map) firmwareResources.get(moduleName);
		if(res != null) {
			Map result = (Map) res.get(file);
			if(result != null) {
				return result;
			} else {
				throw new IllegalStateException("Ресурс '" + file + "' модуля '" + moduleName +"' не найден");
			}
		} else {
			throw new IllegalStateException("Ресурсы модуля '" + moduleName +"' не найдены");
		}
	}

	@Override
	public Map<String, Object> showExtAuthDialog(String sessionId, String authType, Map<String, Object> props) throws Exception {
		Map<String, Object> result = null;
		Map<String, Object> params = new HashMap<>();
		params.put("sessionId", sessionId);
		params.put("otpTypes", authType);
		params.put("props", props);
		Command cmd = new Command("showExtAuthDialog", params);
		// The reply is used only if it is a Map; any other reply, including null, makes this
		// method return null.
		Object res = JsCommandProcessor.getInstance().invoke(cmd);
		if (res instanceof Map) {
			result = (Map<String, Object>) res;
		}
		return result;
	}

	@Override
	public Map<String, String> showDbPassDialog(String clientId, String clientName) throws Exception {
		Map<String, String> result = null;
		Map<String, Object> params = new HashMap<>();
		params.put("clientId", clientId);
		params.put("clientName", clientName);
		Command cmd = new Command("showDbPassDialog", params);
		Object res = JsCommandProcessor.getInstance().invoke(cmd);
		if (res instanceof Map) {
			result = (Map<String,String>) res;
		}
		return result;	
	}

	@Override
	public boolean showUpdateConfirmDialog() throws Exception {
		Command cmd = new Command("showUpdateConfirmDialog");
		Object res = JsCommandProcessor.getInstance().invoke(cmd);
		// Only a reply equal to Boolean.TRUE counts as confirmation; null or any other value gives
		// false.
		return Boolean.TRUE.equals(res);
	}

	@Override
	public void showSplashWorker(String text) throws Exception {
		Command cmd = new Command("showSplashWorker", text);
		JsCommandProcessor.getInstance().invoke(cmd);
	}

	@Override
	public void hideSplashWorker() throws Exception {
		Command cmd = new Command("hideSplashWorker");
		JsCommandProcessor.getInstance().invoke(cmd);
	}

}
