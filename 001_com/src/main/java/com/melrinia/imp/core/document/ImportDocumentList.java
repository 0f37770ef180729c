package com.melrinia.imp.core.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Списочное поле документа: ключи вида LIST.&lt;индекс&gt;.FIELD. Итератор работает по снимку
 * индексов, поэтому записи можно удалять и перенумеровывать во время обхода.
 */
public class ImportDocumentList implements Iterable<ImportDocumentRecord> {

    private final String fieldName;
    private final ImportDocument document;
    private final String prefix;

    public ImportDocumentList(String fieldName, ImportDocument document) {
        this.fieldName = fieldName;
        this.document = document;
        this.prefix = fieldName + ".";
    }

    public String getFieldName() {
        return fieldName;
    }

    ImportDocument getDocument() {
        return document;
    }

    String getPrefix() {
        return prefix;
    }

    @Override
    public Iterator<ImportDocumentRecord> iterator() {
        List<ImportDocumentRecord> records = new ArrayList<>();
        for (Integer index : getIndexes()) {
            records.add(new ImportDocumentRecord(this, index));
        }
        return records.iterator();
    }

    public boolean isEmpty() {
        return getIndexes().isEmpty();
    }

    /**
     * Удаляет все записи списка.
     */
    public void remove() {
        document.keySet().removeIf(key -> parseIndex(key) != null);
    }

    public ImportDocumentRecord createRecord(int index) {
        return new ImportDocumentRecord(this, index);
    }

    /**
     * Копирует значения записи (в том числе другого списка) в запись с тем же индексом.
     */
    public ImportDocumentRecord createRecord(ImportDocumentRecord source) {
        ImportDocumentRecord record = new ImportDocumentRecord(this, source.getIndex());
        source.values().forEach(record::put);
        return record;
    }

    private TreeSet<Integer> getIndexes() {
        TreeSet<Integer> indexes = new TreeSet<>();
        for (String key : document.keySet()) {
            Integer index = parseIndex(key);
            if (index != null) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /**
     * Индекс записи для ключа этого списка или null.
     */
    Integer parseIndex(String key) {
        if (!key.startsWith(prefix)) {
            return null;
        }
        int dot = key.indexOf('.', prefix.length());
        if (dot <= prefix.length()) {
            return null;
        }
        try {
            return Integer.valueOf(key.substring(prefix.length(), dot));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
