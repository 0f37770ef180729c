/*
 * Looks up user-facing texts by key in one resource bundle, loaded at class init, and fills in
 * their placeholders.
 */
package com.melrinia.sinker.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Тексты сообщений пользователю из пакета com/melrinia/sinker/util/messages.properties.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "com.melrinia.sinker.util.messages";

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @param key  ключ сообщения; если ключа нет в пакете, шаблоном служит сам ключ
     * @param args значения для подстановки {0}, {1}... по правилам MessageFormat
     */
    public static String get(String key, Object... args) {
        String pattern;
        try {
            pattern = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // An unknown key is used as the text itself, so callers get the key back instead of an
            // exception.
            pattern = key;
        }
        if (args == null || args.length == 0) {
            // Without arguments the text skips MessageFormat, so quotes and braces appear
            // literally; with arguments a single quote must be doubled.
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }
}
