/*
 * Forwards the JavaFX-client query and zoom changes to a WebViewBridgeService. The constructor
 * installs a WebViewJavaFxZoomHelper wrapping the given WebView into the shared WebViewHelper
 * instance.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.WebViewJavaFxZoomHelper;
import com.melrinia.sinker.services.impl.bridge.WebViewBridgeService;
import com.melrinia.sinker.services.impl.bridge.WebViewHelper;

import javafx.scene.web.WebView;

/**
 * Признак клиента JavaFX и масштаб страницы; передает вызовы REST-сервису
 * {@link WebViewBridgeService}, масштабируется WebView движка.
 */
@Bridge(threadsCount = 1)
public class WebViewBridge {

	private final WebViewBridgeService service = new WebViewBridgeService();

	public WebViewBridge(WebView webView) {
		WebViewHelper.getInstance().setWebViewZoomHelper(new WebViewJavaFxZoomHelper(webView));
	}

	@BridgeMethod
	public boolean isJavaFxClient() {
		return service.isJavaFxClient();
	}

	/**
	 * @param zoom масштаб в процентах
	 */
	@BridgeMethod
	public void setZoom(int zoom) throws Exception {
		// The percentage is passed on unchanged; for example, 150 asks for one and a half times
		// the normal size.
		service.setZoom(zoom);
	}
}
