/*
 * Builds a list print in two steps. First, loadDocuments turns the filters into DOC_LIST request
 * properties through toText and maps the requested field names to the type's field ids. Second,
 * export adds the title and period parameters, fills the form and writes the gzip file. toText is
 * public so callers can flatten their own parameter values the same way. The class holds no state,
 * so every call stands alone.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.LocalRequestor;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Print export of a list of documents of one type: the documents are read through DOC_LIST (by
 * statuses, ids and period), every listed field by name, and the rows fill the list form
 * "jr_&lt;section&gt;" of the given section; the result is a gzip temp file as for other prints.
 */
public final class ExportListSupport {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ExportListSupport() {
    }

    public static ExportResponse export(IVelnovioDao clientDao, ExporterType exporterType, String docType, String[] fieldNames,
                                 Object statuses, Object docIds, Object beginDate, Object endDate,
                                 String section, String title, Map<String, Object> parameters) throws Exception {
        // Rows are copied into a list of Map<String, ?>, the element type
        // JRMapCollectionDataSource accepts.
        List<Map<String, ?>> rows = new ArrayList<>(loadDocuments(docType, fieldNames, statuses, docIds, beginDate, endDate));
        // The map is copied so the caller's map stays unchanged; a TITLE already in parameters is
        // overwritten.
        Map<String, Object> fillParameters = new HashMap<>(parameters);
        fillParameters.put("TITLE", title);
        String begin = toText(beginDate);
        String end = toText(endDate);
        // REPORT_PERIOD is set only when a bound is present. With begin B and end E it reads "с B
        // по E"; with only B it reads "с B" (trim drops the trailing space); with only E it reads
        // "по E".
        if (!begin.isEmpty() || !end.isEmpty()) {
            fillParameters.put("REPORT_PERIOD", ((begin.isEmpty() ? "" : "с " + begin + " ") + (end.isEmpty() ? "" : "по " + end)).trim());
        }
        // The form name is "jr_" plus the section, for example payment_list fills jr_payment_list.
        JasperPrint print = new JasperPrintFiller(clientDao, section, exporterType).putParameters(fillParameters)
                .fillJasperPrint("jr_" + section, new JRMapCollectionDataSource(rows));
        String fileName = ExportUtils.exportToGzipFile(exporterType, print, section);
        // Orientation is read from the filled print, so it follows the form that was used.
        return ExportDocumentUtils.makeExportResponse(exporterType, fileName, title, ExportUtils.isLandscape(print));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> loadDocuments(String docType, String[] fieldNames, Object statuses,
                                                           Object docIds, Object beginDate, Object endDate)
            throws SinkerException {
        // DT is always set; the other filters are added only when their text is non-empty, so null
        // or empty values are left out of the request.
        Properties properties = new Properties();
        properties.put("DT", docType);
        putIfNotEmpty(properties, "STATUS", toText(statuses));
        putIfNotEmpty(properties, "DOC_ID", toText(docIds));
        putIfNotEmpty(properties, "BDate", toText(beginDate));
        putIfNotEmpty(properties, "EDate", toText(endDate));
        ContentMeta meta = ContentConverter.getDocDef(docType);
        StringJoiner fields = new StringJoiner(";");
        StringJoiner names = new StringJoiner(";");
        // A name the type's definition does not know is dropped from both joiners, which keeps
        // them aligned. For example, names [A, X, B] with X unknown give FIELDS "idA;idB" and MAP
        // "A;B".
        for (String name : fieldNames) {
            ContentField field = meta.getField(name);
            if (field != null) {
                fields.add(String.valueOf(field.getId()));
                names.add(name);
            }
        }
        properties.put("FIELDS", fields.toString());
        properties.put("MAP", names.toString());
        // DOC_LIST runs as a local request with no uid; its data is taken as a ListResponse and
        // its rows are copied.
        Response response = new LocalRequestor().doLocalRequest(new Request(null, "DOC_LIST", properties, null));
        return new ArrayList<>(((ListResponse) response.getData()).getContent());
    }

    private static void putIfNotEmpty(Properties properties, String key, String value) {
        if (!value.isEmpty()) {
            properties.put(key, value);
        }
    }

    /**
     * Lists and arrays are joined with ";", dates formatted as dd.MM.yyyy, null is empty.
     */
    public static String toText(Object value) {
        // Null gives empty text, which putIfNotEmpty treats as absent.
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.formatDate((Date) value);
        }
        // Object arrays become a list so they join like collections: {1, 2, 3} gives "1;2;3", and
        // a null element becomes "null".
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(";");
            for (Object item : (Collection<?>) value) {
                joiner.add(String.valueOf(item));
            }
            return joiner.toString();
        }
        // Anything else uses its own toString, for example Integer 5 gives "5".
        return value.toString();
    }
}
