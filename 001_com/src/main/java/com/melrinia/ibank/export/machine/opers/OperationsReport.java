/*
 * Pairs one account's statement header map with an iterator over its operation maps. Both are
 * stored as given. Exporters may add keys to the header. The iterator is single-pass, so once one
 * exporter drains it, a later caller sees no operations.
 */
package com.melrinia.ibank.export.machine.opers;

import java.util.Iterator;
import java.util.Map;

/**
 * Выписка по одному счету: заголовок (изменяемый, в него дописываются поля для экспорта) и
 * операции. getTopics() каждый раз возвращает один и тот же итератор.
 */
public class OperationsReport {

    private final Map<String, String> header;
    private final Iterator<Map<String, String>> topics;

    public OperationsReport(Map<String, String> header, Iterator<Map<String, String>> topics) {
        this.header = header;
        this.topics = topics;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Iterator<Map<String, String>> getTopics() {
        return topics;
    }
}
