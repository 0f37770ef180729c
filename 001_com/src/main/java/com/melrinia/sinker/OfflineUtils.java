/*
 * Static helpers shared by the request handlers. They read and write JSON text through the common
 * Gson from GsonUtils and fold parse failures into IOException. They replace null values in place
 * before data reaches a page, and build immutable map entries. toXml walks a parsed JSON tree
 * recursively through fillXml, and scalar formats each leaf so that whole numbers lose the ".0"
 * Gson gives them.
 */
package com.melrinia.sinker;

import com.google.gson.JsonParseException;

import com.melrinia.sinker.util.GsonUtils;
import com.melrinia.util.xml.XMLElement;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * JSON (через настроенный Gson из GsonUtils) и преобразования данных страницы.
 */
public final class OfflineUtils {

    private OfflineUtils() {
    }

    public static String formatToJson(Object object) {
        return GsonUtils.getGson().toJson(object);
    }

    /**
     * @throws IOException если текст не является JSON заданного типа
     */
    public static <T> T parseObject(String json, Class<T> cls) throws IOException {
        return parseObject(json, (Type) cls);
    }

    public static <T> T parseObject(String json, Type type) throws IOException {
        try {
            return GsonUtils.getGson().fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Ошибка разбора JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Заменяет значения null на пустую строку (в том же объекте).
     */
    public static void setNullToEmptyString(Map<String, Object> map) {
        if (map != null) {
            // Only this map's own values are replaced. A value that is itself a Map is left as it
            // is; only maps found inside lists are processed recursively, and their lists in turn.
            map.replaceAll((key, value) -> value == null ? "" : value);
            for (Object value : map.values()) {
                // записи спискового поля (например, EMPLOYEES) - так же, как поля документа
                if (value instanceof List) {
                    for (Object record : (List<?>) value) {
                        if (record instanceof Map) {
                            setNullToEmptyString((Map<String, Object>) record);
                        }
                    }
                }
            }
        }
    }

    /**
     * The entry is immutable, so calling setValue on it throws UnsupportedOperationException.
     */
    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /**
     * Дерево JSON в XML: вложенный объект становится дочерним элементом с именем ключа, элементы
     * списка объектов - одноименными дочерними элементами, остальные значения - атрибутами.
     *
     * @return корневой элемент "root"
     */
    public static XMLElement toXml(Map<String, Object> map) {
        XMLElement root = new XMLElement("root");
        fillXml(root, map);
        return root;
    }

    @SuppressWarnings("unchecked")
    private static void fillXml(XMLElement element, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Example: {"a":1.0,"b":{"c":"x"},"d":[{"e":2.5},"t"]} gives <root a="1"><b c="x"/><d
            // e="2.5"/><d>t</d></root>.
            if (value instanceof Map) {
                XMLElement child = new XMLElement(entry.getKey());
                fillXml(child, (Map<String, Object>) value);
                element.addChild(child);
            } else if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    XMLElement child = new XMLElement(entry.getKey());
                    if (item instanceof Map) {
                        fillXml(child, (Map<String, Object>) item);
                    } else if (item != null) {
                        child.setContent(scalar(item));
                    }
                    element.addChild(child);
                }
            } else if (value != null) {
                element.setAttribute(entry.getKey(), scalar(value));
            }
        }
    }

    /**
     * Целые числа (Gson читает их как Double) пишутся без дробной части.
     */
    private static String scalar(Object value) {
        // NaN fails the equality test on its own and infinities are excluded, so only finite whole
        // values such as 1003.0 become "1003"; 2.5 stays "2.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }
}
