/*
 * Two tests that need no device: the web view bridge once a browser zoom helper is installed, and
 * the dial-up bridge on a machine with no entries.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** /webView in browser mode, /dialupTransportBridge on a machine without dial-up. */
class DeviceBridgesIT {

    @Test
    void webViewInBrowserModeIsNoJavaFxClientAndKeepsItsZoom() throws Exception {
        // as PcBankingBrowserClientLauncher does before it opens the page
        WebViewHelper.getInstance().setWebViewZoomHelper(new WebViewBrowserZoomHelper());
        // False because a browser zoom helper, not a JavaFX one, is installed; setZoom takes the
        // level as a plain string and answers with an empty body.
        assertFalse(call("/webView/isJavaFxClient", null).getAsBoolean());
        assertTrue(call("/webView/setZoom", "150").isJsonNull());
    }

    @Test
    void dialupHasNoEntriesAndRefusesToDial() throws Exception {
        // With no entries, dialling any name fails with a message naming it, while hanging up
        // still succeeds.
        assertEquals(0, call("/dialupTransportBridge/getEntries", null).getAsJsonArray().size());
        assertTrue(error("/dialupTransportBridge/dialConnection", Map.of("entry", "Банк", "userName", "u", "password", "p"))
                .contains("'Банк' не найдена"));
        call("/dialupTransportBridge/hangUpConnection", null);
    }
}
