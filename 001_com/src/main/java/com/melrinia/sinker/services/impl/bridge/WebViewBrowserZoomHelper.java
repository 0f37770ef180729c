/*
 * Zoom helper for a plain browser: it reports no JavaFX client and ignores zoom requests.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.IWebViewZoomHelper;

public class WebViewBrowserZoomHelper implements IWebViewZoomHelper {

    @Override
    public boolean isJavaFxClient() {
        return false;
    }

    @Override
    public void setZoom(double zoom) {
    }

}
