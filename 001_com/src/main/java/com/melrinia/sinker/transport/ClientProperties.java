package com.melrinia.sinker.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Клиентские свойства (размер окна, папки сохранения и т.п.) в файле properties/&lt;root&gt;.properties
 * папки приложения. Общие (shared) свойства действуют для любого сервера, остальные хранятся
 * отдельно для сервера банка host (ключ "host/имя"); свои значения сервера перекрывают общие.
 */
public class ClientProperties {

    private static final String DIR = "properties";

    private final String host;
    private final File file;
    private final Properties stored = new Properties();

    public ClientProperties(String host, String root) {
        this.host = host;
        this.file = new File(DIR, root + ".properties");
    }

    public synchronized void load() {
        stored.clear();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Не удалось прочитать клиентские свойства " + file, e);
            }
        }
    }

    public synchronized void store() {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("Не удалось сохранить клиентские свойства " + file, e);
        }
    }

    private String hostKey(String key) {
        return host == null ? null : host + "/" + key;
    }

    public synchronized String getProperty(String key) {
        String hostKey = hostKey(key);
        String value = hostKey == null ? null : stored.getProperty(hostKey);
        return value != null ? value : stored.getProperty(key);
    }

    public synchronized void setProperty(String key, String value, boolean shared) {
        String target = shared || host == null ? key : hostKey(key);
        if (value == null) {
            stored.remove(target);
        } else {
            stored.setProperty(target, value);
        }
        if (shared && host != null) {
            // общее значение не должно перекрываться прежним значением этого сервера
            stored.remove(hostKey(key));
        }
        store();
    }

    public synchronized void remove(String key) {
        stored.remove(key);
        if (host != null) {
            stored.remove(hostKey(key));
        }
        store();
    }

    /**
     * Все свойства, действующие для этого сервера: общие и его собственные.
     */
    public synchronized Properties getAll() {
        Properties all = new Properties();
        for (String key : stored.stringPropertyNames()) {
            if (key.indexOf('/') < 0) {
                all.setProperty(key, stored.getProperty(key));
            }
        }
        String prefix = host == null ? null : host + "/";
        if (prefix != null) {
            for (String key : stored.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    all.setProperty(key.substring(prefix.length()), stored.getProperty(key));
                }
            }
        }
        return all;
    }
}
