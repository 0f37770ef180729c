/*
 * Lazily creates one shared helper and one ClientProperties rooted at "sinker" and tied to the
 * host from saved connection settings. The properties are loaded on the first access through any
 * method and the same object is reused afterwards.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.sinker.transport.ClientProperties;
import com.melrinia.sinker.transport.ConnectionSettings;

/**
 * Хэлпер для работы с клиентскими свойствами
 */
public class ClientPropertiesHelper {

    private static final String ROOT = "sinker";

    private static ClientPropertiesHelper instance;

    private ClientProperties clientProps;

    public static ClientPropertiesHelper getInstance() {
        if (instance == null) {
            instance = new ClientPropertiesHelper();
        }
        return instance;
    }

    public String getClientProperty(final String key) {
        return getClientProperties().getProperty(key);
    }

    public void setClientProperty(final String key, final String value, final boolean shared) {
        getClientProperties().setProperty(key, value, shared);
    }

    /**
     * Reads through safe mode, so a settings failure on first load does not throw. A missing or
     * unparseable value returns null, for example "1.5" gives 1.5 and "abc" gives null.
     */
    public Double getDoubleProperty(final String key) {
        String propValue = getClientProperties(true).getProperty(key);
        if (propValue == null) {
            return null;
        }
        try {
            return Double.parseDouble(propValue);
        } catch (NumberFormatException e) {
            return null;
        }

    }

    public void removeClientProperty(String key) {
        getClientProperties().remove(key);
    }

    /**
     * Package-private so the bridge service can reach the same properties object.
     */
    ClientProperties getClientProperties() {
        return getClientProperties(false);
    }

    private ClientProperties getClientProperties(boolean safeMode) {
        // Whichever mode triggers the first load decides the outcome; later calls reuse
        // clientProps regardless of their own mode.
        if (clientProps == null) {
            loadClientProperties(safeMode);
        }
        return clientProps;
    }

    private void loadClientProperties(boolean safeMode) {
        String host = null;
        try {
            ConnectionSettings settings = ConnectionSettings.load();
            host = settings.getHost();
        } catch (Exception e) {
            // In safe mode the exception is swallowed and host stays null, so ClientProperties is
            // still created and loaded with a null host.
            if (!safeMode) {
                throw new RuntimeException("Ошибка при загрузке клиентских настроек", e);
            }
        }

        clientProps = new ClientProperties(host, ROOT);
        clientProps.load();
    }


}
