package com.melrinia.ibank.print.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Источник данных для отчетов.
 * Значения для полей, чьи имена начинаются с "HEADER_" (см {@link #HEADER_FIELD_PREFIX}) будут браться из header,
 * значения для полей, чьи имена начинаются с "TOPIC_" (см {@link #TOPIC_FIELD_PREFIX}) будут браться из списка
 * записей в data. Значения для полей, чьи имена не начинаются с "HEADER_" и "TOPIC_", будут браться из additionalFields.
 */
public class ReportDataSource implements JRDataSource {
    /**
     * The prefix is stripped before lookup. For example, field "HEADER_NAME" reads key "NAME" from
     * header, and "TOPIC_NAME" reads "NAME" from the current record.
     */
    private final static String HEADER_FIELD_PREFIX = "HEADER_";
    private final static String TOPIC_FIELD_PREFIX = "TOPIC_";

    /** Набор значений для заголовка. */
    private final Map<String, ?> header;
    /** Данные для таблицы/списка. */
    private final Iterator<? extends Map<String, ?>> data;
    /** Дополнительные поля */
    private final Map<String, ?> additionalFields;

    /**
     * Current record. It is null until next() first returns true, so TOPIC_ fields can be read
     * only after that.
     */
    private Map<String, ?> element;
    /**
     * Stays true until next() has returned a record. This yields exactly one empty record when
     * data is empty.
     */
    private boolean firstIteration;

    /**
     * Конструктор
     * 
     * @param header Заголовок
     * @param data Данные для таблицы/списка
     * @param additionalFields Дополнительные поля, которые нельзя отнести ни к заголовку, ни к данным для таблицы/списка.
     */
    public ReportDataSource(Map<String, ?> header, Iterator<? extends Map<String, ?>> data, Map<String, ?> additionalFields) {
        this.header = header;
        this.data = data;
        // A null additionalFields becomes an empty map, so unprefixed fields read as null.
        this.additionalFields = additionalFields == null ? new HashMap<String, Object>() : additionalFields;
        firstIteration = true;
    }

    /***************************************************
     * 
     * МЕТОДЫ ИНТЕРФЕЙСА JRDataSource
     * 
     ***************************************************/
    @Override
    public boolean next() throws JRException {
        // Returns each record in turn. With no records at all it returns one empty record so the
        // report still prints once, then false.
        if (data.hasNext()) {
            element = data.next();
            firstIteration = false;
            return true;
        } else if (firstIteration) {
            // при пустых данных отдается одна пустая запись
            element = new HashMap<>();
            firstIteration = false;
            return true;
        }
        return false;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        String fieldName = field.getName();
        Object value;
        if (fieldName.startsWith(HEADER_FIELD_PREFIX)) {
            String key = fieldName.substring(HEADER_FIELD_PREFIX.length());
            value = header.get(key);
        } else if (fieldName.startsWith(TOPIC_FIELD_PREFIX)) {
            String key = fieldName.substring(TOPIC_FIELD_PREFIX.length());
            // On the substituted empty record every TOPIC_ field is null.
            value = element.get(key);
        } else {
            value = additionalFields.get(fieldName);
        }

        return value;
    }
}
