package com.melrinia.sinker.transport;

import __.pw;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Настройки подключения к серверу банка: раздел common_profile.transport общего профиля в
 * iBank.odb (HOST, PORT, USE_HTTPS_ENDPOINT, HTTPS_HOST, HTTPS_PORT, RSAMODULUS,
 * RSAPUBLICEXPONENT, USE_PROXY, PROXY_*). Значения, которых в профиле нет, берутся из файла
 * connection.properties в папке приложения (или из файла, заданного системным свойством
 * {@value #SETTINGS_FILE_PROPERTY}) - его с теми же ключами пишет сервер банка.
 */
public class ConnectionSettings {

    public static final String SETTINGS_FILE_PROPERTY = "offline.connection.settings";

    private final Map<String, String> values;

    private ConnectionSettings(Map<String, String> values) {
        this.values = values;
    }

    public static ConnectionSettings load() throws Exception {
        Map<String, String> values = new HashMap<>();
        File file = new File(System.getProperty(SETTINGS_FILE_PROPERTY, "connection.properties"));
        if (file.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            for (String key : properties.stringPropertyNames()) {
                values.put(key, properties.getProperty(key).trim());
            }
        }
        values.putAll(loadProfileTransport());
        // без сервера банка (новая установка) хост пуст: нужен он только подключению (TransportSystem)
        return new ConnectionSettings(values);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> loadProfileTransport() throws Exception {
        Map<String, String> result = new HashMap<>();
        IVelnovioDao dao = Handler.getIbankDao();
        pw db = null;
        if (dao == null) {
            // До Handler.init общая БД открывается только на время чтения.
            db = DatabaseManager.getDatabase(DatabaseManager.IBANK_DB);
            db.b();
            dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, db);
        }
        try {
            Profile profile = dao.existsSchema(Profile.class) ? dao.loadProfile("common") : null;
            if (profile == null || profile.getContent() == null) {
                return result;
            }
            Map<String, Object> content = OfflineUtils.parseObject(profile.getContent(), Map.class);
            Object common = content == null ? null : content.get("common_profile");
            Object transport = common instanceof Map ? ((Map<String, Object>) common).get("transport") : null;
            if (transport instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) transport).entrySet()) {
                    if (e.getValue() != null && !String.valueOf(e.getValue()).trim().isEmpty()) {
                        result.put(e.getKey(), String.valueOf(e.getValue()).trim());
                    }
                }
            }
            return result;
        } finally {
            if (db != null) {
                DaoFactory.removeAllProxyDao(db);
                db.c();
            }
        }
    }

    private static String value(Map<String, String> values, String key) {
        String v = values.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    private String get(String key) {
        return value(values, key);
    }

    public boolean isUseHttps() {
        return "true".equalsIgnoreCase(get("USE_HTTPS_ENDPOINT"));
    }

    public String getHost() {
        String host = isUseHttps() ? get("HTTPS_HOST") : get("HOST");
        return host != null ? host : get("HOST");
    }

    public int getPort() {
        String port = isUseHttps() ? get("HTTPS_PORT") : get("PORT");
        if (port == null) {
            return isUseHttps() ? 443 : 9091;
        }
        return Integer.parseInt(port);
    }

    public String getRsaModulus() {
        return get("RSAMODULUS");
    }

    public String getRsaPublicExponent() {
        return get("RSAPUBLICEXPONENT");
    }

    public boolean hasProxySettings() {
        return "true".equalsIgnoreCase(get("USE_PROXY")) && get("PROXY_HOST") != null;
    }

    public ConnectionProxySettings getProxySettings() {
        return hasProxySettings() ? new ConnectionProxySettings(values) : null;
    }

    /**
     * Адрес этого компьютера, который сообщается серверу (заголовок IP).
     */
    public String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
