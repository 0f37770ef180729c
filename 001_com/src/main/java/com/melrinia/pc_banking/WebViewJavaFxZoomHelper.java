package com.melrinia.pc_banking;

import javafx.application.Platform;
import javafx.scene.web.WebView;

/**
 * Applies zoom to the given JavaFX WebView and reports the client as JavaFX.
 */
public class WebViewJavaFxZoomHelper implements IWebViewZoomHelper {

    private WebView webView;

    public WebViewJavaFxZoomHelper(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean isJavaFxClient() {
        return true;
    }

    @Override
    public void setZoom(double factor) {
        // runLater queues the change on the FX thread, so it takes effect after this method
        // returns.
        Platform.runLater(() -> webView.setZoom(factor));
    }
}
