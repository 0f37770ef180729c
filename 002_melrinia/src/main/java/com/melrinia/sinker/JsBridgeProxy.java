/*
 * Static holder for the process-wide JsBridge and the user-agent string; setInstance must run
 * before any getInstance call.
 */
package com.melrinia.sinker;

public class JsBridgeProxy {
    private static JsBridge instance;
    private static volatile String userAgent;

    private JsBridgeProxy() {

    }


    public static void setInstance(JsBridge instance) {
        JsBridgeProxy.instance = instance;
    }

    public static JsBridge getInstance() {
        // Fails with an IllegalStateException instead of returning null when setInstance has not
        // been called yet.
        if (instance == null) {
            throw new IllegalStateException("JsBridgeProxy еще не проинициализирован");
        } else {
            return instance;
        }
    }

    public static void setUserAgent(String userAgent) {
        JsBridgeProxy.userAgent = userAgent;
    }

    /**
     * Until the page installs its resources the agent is only "Offline".
     */
    public static String getUserAgent() {
        return userAgent != null ? userAgent : "Offline";
    }
}
