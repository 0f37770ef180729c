/*
 * Process-wide holder for one IWebViewZoomHelper, created on first getInstance call. Both query
 * methods dereference the helper, so setWebViewZoomHelper must run before isJavaFxBrowser or
 * setZoom is called.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.IWebViewZoomHelper;

public class WebViewHelper {

    private static WebViewHelper instance;

    private IWebViewZoomHelper webViewZoomHelper;

    public static WebViewHelper getInstance() {
        if (instance == null) {
            instance = new WebViewHelper();
        }
        return instance;
    }

    public void setWebViewZoomHelper(IWebViewZoomHelper webViewZoomHelper) {
        this.webViewZoomHelper = webViewZoomHelper;
    }

    public boolean isJavaFxBrowser() {
        return webViewZoomHelper.isJavaFxClient();
    }

    public void setZoom(double zoomScale) {
        webViewZoomHelper.setZoom(zoomScale);
    }

}
