package com.melrinia.pc_banking.engine;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

/**
 * For OfflineWebEngineIT, in a JVM of its own: the local server and the engine on a stage, as
 * OfflineWebEngineApp starts them; then prints what the page holds and what bridge calls return.
 */
final class EngineCheck {

	private static final String BRIDGES = "['console', '__SinkerTransportBridge__', '__SynchronizeTransportBridge__', '__ServiceTransportBridge__',"
			+ " '__CryptoHelper__', '__PrintBridge__', '__FileHelperBridge__', '__StatisticBridge__', '__ClientPropertiesBridge__',"
			+ " '__DialupTransportBridge__', '__WebViewBridge__', '__PreloadScreenBridge__']";

	private static volatile WebEngine web;

	public static void main(String[] args) throws Exception {
		PcBankingServer.main(new String[0]);
		Platform.startup(() -> {
			Stage stage = new Stage();
			OfflineWebEngine engine = new OfflineWebEngine(stage);
			stage.setScene(new Scene(engine.getWebView(), 800, 600));
			stage.show();
			web = engine.getWebView().getEngine();
			engine.openUrl(PcBankingServer.getHost() + ":" + PcBankingServer.getPort());
		});
		for (int i = 0; i < 600 && (web == null || !"Офлайн-Банк готов к работе".equals(js("document.getElementById('status').textContent"))); i++)
			Thread.sleep(100);
		System.out.println("missing=" + js(BRIDGES + ".filter(function (n) { return typeof window[n] !== 'object'; }).join(',')"));
		System.out.println("status=" + js("document.getElementById('status').textContent"));
		System.out.println("protocols=" + call("__CryptoHelper__", "getAllowedKeystoreProtocols", "null"));
		System.out.println("mounted=" + call("__SinkerTransportBridge__", "isClientDbMount", "null"));
		System.out.println("failing=" + call("__CryptoHelper__", "loadKeystore", "['file', 'no-such-dir/none.jks', 'x', null]"));
		System.exit(0);
	}

	/** A bridge call as the page makes it: call, poll hasResult, then getError or getData. */
	private static String call(String bridge, String method, String params) throws Exception {
		Object id = js(bridge + ".call('" + method + "', " + params + ")");
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(js(bridge + ".hasResult('" + id + "')")); i++)
			Thread.sleep(100);
		Object error = js("(function () { var e = " + bridge + ".getError('" + id + "'); return e == null ? null : 'error ' + e.getMessage(); })()");
		return error != null ? error.toString() : String.valueOf(js(bridge + ".getData('" + id + "')"));
	}

	private static Object js(String script) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(web.executeScript(script));
			} catch (RuntimeException e) {
				result.complete(e.toString());
			}
		});
		return result.get();
	}
}
