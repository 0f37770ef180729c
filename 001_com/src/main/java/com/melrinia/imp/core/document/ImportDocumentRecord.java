package com.melrinia.imp.core.document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Одна запись списочного поля. Значения хранятся в самом документе.
 */
public class ImportDocumentRecord {

    private final ImportDocumentList list;
    private int index;

    ImportDocumentRecord(ImportDocumentList list, int index) {
        this.list = list;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    private String key(String name) {
        return list.getPrefix() + index + "." + name;
    }

    public String get(String name) {
        return list.getDocument().get(key(name));
    }

    public void put(String name, String value) {
        list.getDocument().put(key(name), value);
    }

    public void remove(String name) {
        list.getDocument().remove(key(name));
    }

    /**
     * Удаляет всю запись.
     */
    public void remove() {
        String recordPrefix = list.getPrefix() + index + ".";
        list.getDocument().keySet().removeIf(k -> k.startsWith(recordPrefix));
    }

    /**
     * Переносит значения записи под новый индекс.
     */
    public void setIndex(int newIndex) {
        if (newIndex == index) {
            return;
        }
        Map<String, String> values = values();
        remove();
        index = newIndex;
        values.forEach(this::put);
    }

    /**
     * Значения записи: имя поля без префикса списка и индекса.
     */
    Map<String, String> values() {
        String recordPrefix = list.getPrefix() + index + ".";
        Map<String, String> result = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>(list.getDocument().keySet());
        for (String k : keys) {
            if (k.startsWith(recordPrefix)) {
                result.put(k.substring(recordPrefix.length()), list.getDocument().get(k));
            }
        }
        return result;
    }
}
