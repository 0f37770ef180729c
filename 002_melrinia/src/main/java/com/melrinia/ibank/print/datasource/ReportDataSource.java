package com.melrinia.ibank.print.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Датасорс (источник данных) для Jasper Reports
 * <p>
 * Выполняет
 * (1) заполнение данных об отдельных полях заголовка на основе поступающего Map(String, ?)
 * (2) заполнение данных об отдельных записях в теле отчета на основе поступающего Map(String, String)
 * (3) заполнение произвольных данных (задаем отдельные аттрибуты отдельно от заголовка и тела)
 */
public class ReportDataSource implements JRDataSource {

    private static final String HEADER_FIELD_PREFIX = "HEADER_";
    private static final String TOPIC_FIELD_PREFIX = "TOPIC_";

    private final Map<String, ?> header;
    private final Iterator<? extends Map<String, String>> data;
    private Map<String, ?> element;
    private final Map<String, Object> additionalFields;

    /**
     * Stays true until the first next(), so an empty data iterator still yields one row.
     */
    private boolean firstIteration;

    /**
     * Конструтор класса: получает на вход заголовок, список со значениями и набор из отдельных полей
     * @param header данные заголовка
     * @param data список со значениями, передаваемыми в тело отчета
     * @param additional набор из отдельных полей
     */
    public ReportDataSource(Map<String, ?> header,
                            Iterator<? extends Map<String, String>> data,
                            Map<String, Object> additional) {
        this.header = header;
        this.data = data;
        // A null map becomes empty, so unprefixed fields read null rather than failing.
        this.additionalFields = additional != null ? additional : new HashMap<>();
        this.firstIteration = true;
    }

    /**
     * Получить следующее значение из списка со значениями
     * @return выполнен ли переход на следующее значение
     * @throws JRException ошибка Jasper Reports
     */
    @Override
    public boolean next() throws JRException {
        // With no data rows, exactly one empty row is returned so the body prints once and its
        // TOPIC_ fields read null.
        if (data.hasNext()) {
            this.element = data.next();
            firstIteration = false;
            return true;
        } else if (firstIteration) {
            this.element = new HashMap<String, String>();
            firstIteration = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Получить значения требуемых полей (заголовок/тело/произвольные поля)
     * @param f поле отчета
     * @return найденное значение из заголовка/тела/произвольное
     * @throws JRException ошибка JasperReports
     */
    @Override
    public Object getFieldValue(JRField f) throws JRException {
        String fieldName = f.getName();
        Object value;
        if (fieldName.startsWith(HEADER_FIELD_PREFIX)) {
            // The prefix is stripped: HEADER_NUMBER reads key NUMBER from the header.
            String key = fieldName.substring(HEADER_FIELD_PREFIX.length());
            value = header.get(key);
        } else if (fieldName.startsWith(TOPIC_FIELD_PREFIX)) {
            String key = fieldName.substring(TOPIC_FIELD_PREFIX.length());
            // element is set only by next(), so TOPIC_ fields need a prior call to next().
            value = element.get(key);
        } else {
            // Names without a known prefix go to the additional fields; a missing key gives null.
            value = additionalFields.get(fieldName);
        }
        return value;
    }
}
