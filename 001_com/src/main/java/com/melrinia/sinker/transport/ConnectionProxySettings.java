package com.melrinia.sinker.transport;

import java.util.Map;
import java.util.Properties;

/**
 * Настройки HTTP-прокси из профиля подключения (PROXY_HOST, PROXY_PORT, PROXY_LOGIN,
 * PROXY_PASSWORD).
 */
public class ConnectionProxySettings {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyLogin;
    private final String proxyPassword;

    ConnectionProxySettings(Map<String, String> values) {
        proxyHost = values.get("PROXY_HOST");
        String port = values.getOrDefault("PROXY_PORT", "").trim();
        proxyPort = port.isEmpty() ? 3128 : Integer.parseInt(port);
        String login = values.get("PROXY_LOGIN");
        proxyLogin = login == null || login.isEmpty() ? null : login;
        proxyPassword = values.get("PROXY_PASSWORD");
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public char[] getProxyPassword() {
        return proxyPassword == null ? new char[0] : proxyPassword.toCharArray();
    }

    /**
     * Настройки прокси без пароля: входят в отпечаток рабочего места.
     */
    public Properties getAsProperties() {
        Properties properties = new Properties();
        properties.setProperty("PROXY_HOST", proxyHost);
        properties.setProperty("PROXY_PORT", String.valueOf(proxyPort));
        if (proxyLogin != null) {
            properties.setProperty("PROXY_LOGIN", proxyLogin);
        }
        return properties;
    }
}
