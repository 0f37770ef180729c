/*
 * Immutable result for one imported statement file, built from a reply map by turning each value
 * into a string.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import java.util.Map;

/**
 * Итог импорта одного файла выписки банком.
 */
public class ImportExtOpersResponseItem {

    private final String fileName;
    private final String status;
    private final String message;
    private final String count;

    /**
     * count is kept as text, not as a number.
     */
    public ImportExtOpersResponseItem(Map<String, Object> item) {
        fileName = value(item, "fileName");
        status = value(item, "status");
        message = value(item, "message");
        count = value(item, "count");
    }

    /**
     * A missing key gives null. A null item map throws NullPointerException, because item is not
     * checked for null.
     */
    private static String value(Map<String, Object> item, String key) {
        Object v = item.get(key);
        return v == null ? null : v.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCount() {
        return count;
    }
}
