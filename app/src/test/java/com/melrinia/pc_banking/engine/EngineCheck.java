/*
 * Starts PcBankingServer, then JavaFX with an OfflineWebEngine on a shown stage that opens the
 * server's address, and waits for the page's status text. It prints "key=value" lines that
 * OfflineWebEngineIT looks for in its output. Every page access goes through js, which runs
 * executeScript on the FX thread and blocks on the result. await, page and call build polling on
 * top of js. With a bank state folder as argument, register drives the registration form and then
 * the logins.
 */
package com.melrinia.pc_banking.engine;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

/**
 * For OfflineWebEngineIT, in a JVM of its own: the local server and the engine on a stage, as
 * OfflineWebEngineApp starts them; then prints what the page holds and what bridge calls return,
 * and with the bank stand-in's state folder as argument registers on the page.
 */
final class EngineCheck {

	private static final String BRIDGES = "['console', '__SinkerTransportBridge__', '__SynchronizeTransportBridge__', '__ServiceTransportBridge__',"
			+ " '__CryptoHelper__', '__PrintBridge__', '__FileHelperBridge__', '__StatisticBridge__', '__ClientPropertiesBridge__',"
			+ " '__DialupTransportBridge__', '__WebViewBridge__', '__PreloadScreenBridge__']";

	/**
	 * volatile because it is set on the FX thread inside the startup runnable and read by the main
	 * thread's loop.
	 */
	private static volatile WebEngine web;

	public static void main(String[] args) throws Exception {
		// The server starts first, so getHost and getPort are known when the URL is opened.
		PcBankingServer.main(new String[0]);
		Platform.startup(() -> {
			Stage stage = new Stage();
			OfflineWebEngine engine = new OfflineWebEngine(stage);
			stage.setScene(new Scene(engine.getWebView(), 800, 600));
			stage.show();
			web = engine.getWebView().getEngine();
			engine.openUrl(PcBankingServer.getHost() + ":" + PcBankingServer.getPort());
		});
		// Waits up to 600 × 100 ms = 60 s; the null check comes first, so js never runs before the
		// engine exists.
		for (int i = 0; i < 600 && (web == null || !"Офлайн-Банк готов к работе".equals(js("document.getElementById('status').textContent"))); i++)
			Thread.sleep(100);
		// When every bridge is present, join gives "", so the line is exactly "missing=".
		System.out.println("missing=" + js(BRIDGES + ".filter(function (n) { return typeof window[n] !== 'object'; }).join(',')"));
		System.out.println("status=" + js("document.getElementById('status').textContent"));
		System.out.println("protocols=" + call("__CryptoHelper__", "getAllowedKeystoreProtocols", "null"));
		System.out.println("mounted=" + call("__SinkerTransportBridge__", "isClientDbMount", "null"));
		// A key store path that does not exist, so the printed value should start with "error ".
		System.out.println("failing=" + call("__CryptoHelper__", "loadKeystore", "['file', 'no-such-dir/none.jks', 'x', null]"));
		if (args.length > 0)
			register(args[0]);
		// Ends the JVM explicitly while the JavaFX toolkit is still running.
		System.exit(0);
	}

	/**
	 * Fills the registration form and presses its button, as a user does, answers yes to the page's
	 * question about the bank's certificate, then mounts the new client, logs in with the registered
	 * key and synchronises through the page's own requests; a key of an owner the bank doesn't know
	 * logs in once the bank binds it.
	 */
	private static void register(String bank) throws Exception {
		// A JavaScript object literal of form field values. number is left empty, so the first
		// submit is refused, and "\\n" becomes a newline between the two account lines in the
		// page.
		String form = "{kind: 'newClient', organizationName: 'ООО Березка', inn: '7702000007', notificationPhone: '+79990000007',"
				+ " lastName: 'Орлова', firstName: 'Ольга', phone: '+74950000007',"
				+ " accounts: '044525225 40702810000000000701\\n044525225 40702810000000000702',"
				+ " lastNameKeyOwner: 'Орлова', firstNameKeyOwner: 'Ольга', position: 'Директор', identityCard: 'Паспорт гражданина РФ',"
				+ " series: '4507', number: '', issueDate: '15.03.2015', issuer: 'ОВД района Арбат г. Москвы', codeSubdivision: '770-002',"
				+ " keystore: 'keys.dat', pin: '123456', alias: 'main', keyPassword: '111111'}";
		System.out.println("refused=" + submit(form));
		// Only number is set this time; the other fields keep the values of the first submit. The
		// script yields the dialog text once the overlay's className is empty and null before
		// that, so await waits for the dialog.
		System.out.println("asked=" + submit("{number: '700007'}", "document.getElementById('overlay').className ? null"
				+ " : document.getElementById('dialog-text').textContent"));
		js("document.getElementById('dialog-ok').click()");
		String registered = String.valueOf(await(RESULT));
		System.out.println("registered=" + registered);
		// Waits until the client list has a button, then presses it to mount the newly registered
		// client.
		await("document.querySelector('#clients button')");
		js("document.querySelector('#clients button').click()");
		System.out.println("mounted=" + await("document.getElementById('mounted').textContent || null"));
		System.out.println("accounts=" + login("main"));
		System.out.println("newKey=" + submit("{kind: 'newKey', alias: 'second'}"));
		System.out.println("REG_KEY=" + submit("{kind: 'REG_KEY', alias: 'third'}"));
		System.out.println("keys=" + call("__CryptoHelper__", "getKeyAliases", "[null]").replaceAll("[\\[\\]\" ]", ""));
		String unbound = String.valueOf(submit("{kind: 'newKey', alias: 'fourth', number: '700008'}"));
		System.out.println("unbound=" + unbound);
		// The first digit run of unbound is the key number, and the digits in parentheses of
		// registered are the client id. For "… ключ 43 … (17)" the call is bind-key 43 17 --state
		// <folder>, run in this JVM.
		bankserver.BankServer.main(new String[] {"bind-key", unbound.replaceAll("\\D*(\\d+).*", "$1"),
				registered.replaceAll(".*\\((\\d+)\\).*", "$1"), "--state", bank});
		System.out.println("bound=" + login("fourth"));
	}

	/** Logs in with a key of the key store the form made, under the name given there, and synchronises; the client's accounts. */
	private static Object login(String alias) throws Exception {
		// openSession yields the session id s; key store, PIN, key alias, password and shared are
		// then set in that order, with the same values the form used, before SYNCHRONIZER and
		// CLIENT_INFO.
		return page("callService('/signerBridge/openSession').then(function (s) {"
				+ " return callService('/signerSession/setKeystore/' + s, {keystoreTypeCode: '1', id: 'keys.dat'})"
				+ " .then(function () { return callService('/signerSession/setPin/' + s, '\"123456\"'); })"
				+ " .then(function () { return callService('/signerSession/setKey/' + s, '\"" + alias + "\"'); })"
				+ " .then(function () { return callService('/signerSession/setKeyPassword/' + s, '\"111111\"'); })"
				+ " .then(function () { return callService('/signerSession/shared/' + s); }); })"
				+ ".then(function () { return syncRequest('SYNCHRONIZER', null); })"
				+ ".then(function () { return doRequest('CLIENT_INFO'); })"
				+ ".then(function (r) { return r.data.accounts.map(function (a) { return a.NUMBER; }).join(','); })");
	}

	/**
	 * null while the result line is empty or still shows 'Регистрация...', so await keeps polling
	 * until a real result appears.
	 */
	private static final String RESULT = "(function (t) { return t && t !== 'Регистрация...' ? t : null; })"
			+ "(document.getElementById('registration-result').textContent)";

	/** Sets the named fields of the registration form, presses its button and waits for the result line. */
	private static Object submit(String values) throws Exception {
		return submit(values, RESULT);
	}

	/** The same, waiting for the value of the script given. */
	private static Object submit(String values, String until) throws Exception {
		// The result line is cleared before the click, so a previous result is never read as the
		// new one.
		js("(function (values) { var form = document.getElementById('registration');"
				+ " Object.keys(values).forEach(function (name) { form.elements[name].value = values[name]; });"
				+ " document.getElementById('registration-result').textContent = ''; form.querySelector('button').click(); })(" + values + ")");
		return await(until);
	}

	/** The value of a promise made by the page's script, or its error. */
	private static Object page(String promise) throws Exception {
		// checkResult is reset first, so await waits for this promise. A rejection becomes "error
		// <message>", so a failure also ends the wait.
		js("window.checkResult = null; " + promise + ".then(function (v) { window.checkResult = String(v); },"
				+ " function (e) { window.checkResult = 'error ' + e.message; })");
		return await("window.checkResult");
	}

	private static Object await(String script) throws Exception {
		Object value = null;
		// Polls up to 60 s and returns null if the script never gives a value.
		for (int i = 0; i < 600 && (value = js(script)) == null; i++)
			Thread.sleep(100);
		return value;
	}

	/** A bridge call as the page makes it: call, poll hasResult, then getError or getData. */
	private static String call(String bridge, String method, String params) throws Exception {
		// call returns an id, which is quoted into the later hasResult, getError and getData
		// calls.
		Object id = js(bridge + ".call('" + method + "', " + params + ")");
		// Waits at most 100 × 100 ms = 10 s for the result.
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(js(bridge + ".hasResult('" + id + "')")); i++)
			Thread.sleep(100);
		Object error = js("(function () { var e = " + bridge + ".getError('" + id + "'); return e == null ? null : 'error ' + e.getMessage(); })()");
		return error != null ? error.toString() : String.valueOf(js(bridge + ".getData('" + id + "')"));
	}

	private static Object js(String script) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// executeScript must run on the JavaFX thread, so it is posted with runLater, and
				// the main thread blocks on the future.
				result.complete(web.executeScript(script));
			} catch (RuntimeException e) {
				// A script exception is returned as its text instead of being thrown, so callers
				// print it; await also stops on it because it is not null.
				result.complete(e.toString());
			}
		});
		return result.get();
	}
}
