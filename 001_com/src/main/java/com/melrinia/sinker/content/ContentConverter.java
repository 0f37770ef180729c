/*
 * Converts document content between three forms: the positional value array indexed by field id,
 * TypedContent keyed by field name (list fields as TypedContentList), and a windows-1251 text form
 * of name=value pairs where list entries are spelled LIST.n.FIELD. Every conversion first resolves
 * the type's ContentMeta through getDocDef, which parses a definition once and caches it per
 * definition element. The array and text paths both walk meta.getFields() and recurse into record
 * metadata for list fields, so nested records follow the same route as the top level. Text written
 * by write can be read back by toNamedTypedContentWithType, since both use the same line format.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.xml.XMLElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Преобразования контента документов: массив значений (как хранится в БД) - TypedContent - Map.
 * <p>
 * Текстовая форма (атрибуты документа, типизированные вложения) - строки записей, в записи пары
 * "ИМЯ=значение" через табуляцию; поля списка - "СПИСОК.n.ПОЛЕ".
 */
public final class ContentConverter {

    /**
     * Used by both the stream reader and the stream writer, so written text is read back with the
     * same encoding.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** Разобранные описания по элементу определения (элемент меняется при установке ресурсов). */
    private static final Map<XMLElement, ContentMeta> DEFS = new WeakHashMap<>();

    private ContentConverter() {
    }

    /**
     * @throws IllegalArgumentException если описания документа такого типа нет
     */
    public static ContentMeta getDocDef(String type) {
        // Handler is asked on every call, so a changed definition element becomes a different
        // cache key.
        XMLElement def = Handler.getDocDefenition(type);
        if (def == null) {
            throw new IllegalArgumentException("Описание документа типа " + type + " не найдено");
        }
        // Parsing runs inside the lock, so concurrent first lookups of one definition parse it
        // only once.
        synchronized (DEFS) {
            ContentMeta meta = DEFS.get(def);
            if (meta == null) {
                // doc/meta есть только у модулей документов ("doc/..."); у справочников его нет
                MetaSection section = MetaSection.fromMap(type.startsWith("doc/") ? Handler.getDocMeta(type) : null);
                meta = new ContentMetaParser().parseMeta(def, section, null);
                DEFS.put(def, meta);
            }
            return meta;
        }
    }

    /**
     * Array to name-keyed form; an unknown type throws IllegalArgumentException from getDocDef.
     */
    public static TypedContent toTypedContent(String type, Object[] content) {
        ContentMeta meta = getDocDef(type);
        return toTypedContent(type, meta, content);
    }

    /**
     * Recursive worker: meta may be a record's metadata, so a list field is converted by calling
     * itself with recordMeta and that record's values, while a scalar goes through
     * getExportedValue, which types any leftover string.
     */
    private static TypedContent toTypedContent(String type, ContentMeta meta, Object[] content) {
        TypedContent result = new TypedContent(type, meta);
        for (ContentField field : meta.getFields()) {
            if (field.isListField()) {
                List<TypedContent> records = new ArrayList<>();
                ContentMeta recordMeta = meta.getRecordMeta(field.getName());
                // The record count and each record's values come from meta, so how a list slot is
                // laid out in the array is meta's concern, not this loop's.
                int count = meta.getRecordCount(field.getName(), content);
                for (int i = 0; i < count; i++) {
                    records.add(toTypedContent(recordMeta.getType(), recordMeta,
                            meta.getRecordValues(field.getName(), i, content)));
                }
                result.put(field.getName(), new TypedContentList(records));
            } else {
                result.put(field.getName(), field.getExportedValue(content));
            }
        }
        return result;
    }

    /**
     * @return массив значений по номерам полей описания (строки приводятся к типу поля)
     */
    public static Object[] fromTypedContent(TypedContent content) {
        return fromTypedContent(content.getMeta(), content);
    }

    /**
     * Inverse of toTypedContent; it reads fields by name from any map, so nested records are
     * handled the same way as the top level.
     */
    private static Object[] fromTypedContent(ContentMeta meta, Map<String, Object> content) {
        // Array length is the largest field id plus one: ids 0, 2 and 5 give length 6, leaving
        // slots 1, 3 and 4 null.
        int size = 0;
        for (ContentField field : meta.getFields()) {
            size = Math.max(size, field.getId() + 1);
        }
        Object[] result = new Object[size];
        for (ContentField field : meta.getFields()) {
            Object value = content.get(field.getName());
            if (field.isListField()) {
                ContentMeta recordMeta = meta.getRecordMeta(field.getName());
                // A missing or non-list value becomes zero records, so the slot holds an empty
                // array rather than null.
                List<TypedContent> records = value instanceof TypedContentList
                        ? ((TypedContentList) value).getList() : new ArrayList<TypedContent>();
                Object[] values = new Object[records.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = fromTypedContent(recordMeta, records.get(i));
                }
                // A list slot holds an Object[] whose items are each one record's own positional
                // Object[].
                result[field.getId()] = values;
            } else {
                // Only strings are converted, via getTypedValue, so an already typed Date or
                // BigDecimal passes through; a malformed string throws IllegalArgumentException.
                result[field.getId()] = value instanceof String ? field.getTypedValue((String) value) : value;
            }
        }
        return result;
    }

    /**
     * @return "имя поля - строковое значение", списковые поля - списки таких записей
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> convertTypedContentToMap(TypedContent content) {
        // Every scalar goes through ContentField.toStringValue, so a BigDecimal 1E+3 becomes
        // "1000"; list fields become lists of such maps, built recursively. The result mixes
        // String and List values, and the unchecked cast leaves the choice of V to the caller.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : content.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof TypedContentList) {
                List<Map<String, Object>> records = new ArrayList<>();
                for (TypedContent record : ((TypedContentList) value).getList()) {
                    records.add(ContentConverter.<Object>convertTypedContentToMap(record));
                }
                result.put(entry.getKey(), records);
            } else {
                result.put(entry.getKey(), ContentField.toStringValue(value));
            }
        }
        return (Map<String, V>) result;
    }

    /**
     * Разбирает текстовую форму списка записей (например, атрибут "A" - вложения документа).
     */
    public static List<Content> toContentList(String text) {
        List<Content> result = new ArrayList<>();
        // null text yields an empty, modifiable list rather than null.
        if (text == null) {
            return result;
        }
        // Accepts both \n and \r\n line ends; a line with no name=value pair, such as an empty
        // one, gives an empty record and is dropped.
        for (String line : text.split("\r?\n")) {
            Content record = parseRecord(line);
            if (!record.isEmpty()) {
                result.add(record);
            }
        }
        return result;
    }

    private static Content parseRecord(String line) {
        Content record = new Content();
        for (String pair : line.split("\t")) {
            // Only the first '=' splits, so "A=b=c" gives key A with value "b=c"; a pair with no
            // '=' or with an empty name (eq == 0) is skipped.
            int eq = pair.indexOf('=');
            if (eq > 0) {
                record.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return record;
    }

    /**
     * Читает типизированное вложение: текстовая форма в cp1251, все строки - одна запись.
     */
    public static TypedContent toNamedTypedContentWithType(String type, InputStream stream) throws IOException {
        Content values = new Content();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, CP1251));
        String line;
        // All lines merge into one record, so a name repeated on a later line replaces the earlier
        // value.
        while ((line = reader.readLine()) != null) {
            values.putAll(parseRecord(line));
        }
        // Resolves to the name-keyed overload below, since values is a map of strings.
        return toTypedContent(type, values);
    }

    /**
     * @param values строковые значения по именам полей, поля списков - "СПИСОК.n.ПОЛЕ"
     */
    public static TypedContent toTypedContent(String type, Map<String, String> values) {
        // Unlike the array path, every described field is put even when absent from values;
        // getTypedValue(null) gives null for it.
        ContentMeta meta = getDocDef(type);
        TypedContent result = new TypedContent(type, meta);
        for (ContentField field : meta.getFields()) {
            if (field.isListField()) {
                ContentMeta recordMeta = meta.getRecordMeta(field.getName());
                List<TypedContent> records = new ArrayList<>();
                // Records are read from index 0 up to the first index with no key, so with keys
                // only for ROWS.0 and ROWS.2 just record 0 is read.
                for (int i = 0; hasRecord(values, field, i); i++) {
                    TypedContent record = new TypedContent(recordMeta.getType(), recordMeta);
                    // Record field names come from the list field's own getFields(), while the
                    // record's type and meta come from recordMeta.
                    for (ContentField recordField : field.getFields()) {
                        String value = values.get(field.getName() + "." + i + "." + recordField.getName());
                        record.put(recordField.getName(), recordField.getTypedValue(value));
                    }
                    records.add(record);
                }
                result.put(field.getName(), new TypedContentList(records));
            } else {
                result.put(field.getName(), field.getTypedValue(values.get(field.getName())));
            }
        }
        return result;
    }

    private static boolean hasRecord(Map<String, String> values, ContentField listField, int index) {
        // The trailing dot keeps index 1 from matching index 10: prefix "ROWS.1." does not match
        // "ROWS.10.SUM".
        String prefix = listField.getName() + "." + index + ".";
        for (String key : values.keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Пишет map в текстовой форме (одна запись, пара на строку) в cp1251.
     */
    public static void toOutputStreamFromMap(Map<String, Object> map, OutputStream stream) throws IOException {
        // The writer is flushed but not closed, so the stream stays open and remains the caller's
        // to close.
        Writer writer = new OutputStreamWriter(stream, CP1251);
        write(writer, "", map);
        writer.flush();
    }

    /** Поля списков - строками "СПИСОК.n.ПОЛЕ=значение". */
    @SuppressWarnings("unchecked")
    private static void write(Writer writer, String prefix, Map<String, Object> map) throws IOException {
        // Pairs go one per line with no tabs; parseRecord reads each such line as one pair, and
        // toNamedTypedContentWithType merges the lines back into one record.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof List) {
                List<?> records = (List<?>) entry.getValue();
                for (int i = 0; i < records.size(); i++) {
                    // Each record is written recursively under a longer prefix: key ROWS, record
                    // 0, field SUM gives the line "ROWS.0.SUM=10"; a record that is not a Map
                    // fails the cast.
                    write(writer, prefix + entry.getKey() + "." + i + ".", (Map<String, Object>) records.get(i));
                }
                continue;
            }
            writer.write(prefix + entry.getKey());
            writer.write('=');
            // A null value still writes "NAME=" with nothing after it, which reads back as an
            // empty string and types to null for any non-string field.
            if (entry.getValue() != null) {
                writer.write(ContentField.toStringValue(entry.getValue()));
            }
            writer.write('\n');
        }
    }
}
