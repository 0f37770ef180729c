/*
 * Base for handlers that run other Handler commands locally and pack each result into a CSV entry
 * of one zip file. invoke first reads the client's separator setting, then creates the temp file
 * and a process id. For each entry of getReports, in iteration order, it loads the rows through a
 * local request. It then opens a zip entry named after the map value and writes the rows with
 * CsvExporter, using a RowsProcessor built from getColumnTitles and isOnlyTitledColumns. The file
 * is registered with Handler under the process id only after the zip is closed, and the process id
 * is what the response returns.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvReportProcessor;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.LocalRequestor;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Machine export of a report that another Handler key builds: the report is requested locally
 * with the string parameters of this request, and every loader's rows go into one CSV entry of a
 * zip export file (separator from the client's export settings). The file is registered under a
 * process id, which is the response, as in MachineExportPaymentRegistry.
 */
public abstract class MachineExportReport implements RequestHandler {

    /**
     * Handler keys of the reports, each mapped to the name of its CSV entry (without extension).
     */
    protected abstract Map<String, String> getReports(RequestParam param);

    /**
     * Column titles by row key; keys without a title keep their own name.
     */
    protected Map<String, String> getColumnTitles() {
        // A new LinkedHashMap is returned on every call. With no titles, RowsProcessor takes every
        // row key in first-seen order and writes the keys themselves as headers.
        return new LinkedHashMap<>();
    }

    /**
     * With true only the titled columns are written.
     */
    protected boolean isOnlyTitledColumns() {
        return false;
    }

    protected abstract String getErrorMessage();

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        LocalRequestor localRequestor = (LocalRequestor) param.get("$local_requestor");
        try {
            CsvSeparatorType separator = new ExportHelper(clientDao).getExportSettings().getSeparatorType();
            File exportFile = ExportUtils.createTempExportFile();
            String processId = String.valueOf(Handler.getNextProcessId());
            // Entry names are encoded as UTF-8, so the Cyrillic CSV entry names are stored
            // correctly in the zip.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(exportFile), StandardCharsets.UTF_8)) {
                // The map's iteration order fixes the order of entries in the zip. Subclasses that
                // return a LinkedHashMap keep their put order.
                for (Map.Entry<String, String> report : getReports(param).entrySet()) {
                    List<Map<String, String>> rows = loadRows(localRequestor, report.getKey(), param);
                    zip.putNextEntry(new ZipEntry(report.getValue() + ".csv"));
                    // A new RowsProcessor is built for each report, so each entry's columns come
                    // only from that report's own rows.
                    new CsvExporter(separator, zip, new RowsProcessor(rows, getColumnTitles(), isOnlyTitledColumns())).export(rows.iterator());
                    zip.closeEntry();
                }
            }
            // Registration happens only after the zip stream is closed, so the registered path
            // always points at a finished archive. On any exception nothing is registered; the
            // error is logged and rethrown with code 4.
            Handler.addExportFile(processId, exportFile.getPath());
            return new Response(request.uid, processId, "object");
        } catch (Exception e) {
            Handler.writeLog(getErrorMessage(), e);
            throw new SinkerException(4, getErrorMessage(), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> loadRows(LocalRequestor localRequestor, String command, RequestParam param)
            throws SinkerException {
        Properties properties = new Properties();
        // Objects under "$" keys belong to this request; the local requestor puts its own.
        for (Map.Entry<Object, Object> entry : param.entrySet()) {
            // Entries with non-String keys or values are dropped as well, so only plain string
            // parameters reach the inner command.
            if (entry.getKey() instanceof String && !((String) entry.getKey()).startsWith("$")
                    && entry.getValue() instanceof String) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        // The inner request carries a null uid. Its response data may be a ListResponse that wraps
        // the rows, or a plain List.
        Response response = localRequestor.doLocalRequest(new Request(null, command, properties, null));
        Object data = response.getData();
        // Any other data type fails the cast, and invoke turns that into the export error. Null
        // content gives an empty row list, so the entry holds only a header line.
        List<?> content = data instanceof ListResponse ? ((ListResponse) data).getContent() : (List<?>) data;
        List<Map<String, String>> rows = new ArrayList<>();
        if (content != null) {
            for (Object row : content) {
                Map<String, String> values = new LinkedHashMap<>();
                // Each row must be a Map. Keys and non-null values are converted with
                // String.valueOf, so a number 12.5 becomes "12.5", while a null value stays null
                // and is later written as an empty cell.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
                    values.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * Columns are the keys of the rows in order of first appearance.
     */
    private static class RowsProcessor implements CsvReportProcessor {
        private final List<String> keys;
        private final Map<String, String> titles;

        RowsProcessor(List<Map<String, String>> rows, Map<String, String> titles, boolean onlyTitled) {
            // Titled keys come first, in the order of the titles map. Unless onlyTitled is set,
            // the remaining row keys follow as they first appear, and the set drops duplicates.
            // For example, titles {A} with rows {B, A} and {C} give the columns A, B, C. With
            // onlyTitled the columns are exactly the titled keys, even if no row has them.
            Set<String> columns = new LinkedHashSet<>(titles.keySet());
            for (Map<String, String> row : rows) {
                if (!onlyTitled) {
                    columns.addAll(row.keySet());
                }
            }
            this.keys = new ArrayList<>(columns);
            this.titles = titles;
        }

        @Override
        public List<String> getHeaderElements() {
            List<String> header = new ArrayList<>();
            for (String key : keys) {
                // A key without a title is used as its own header.
                header.add(titles.getOrDefault(key, key));
            }
            return header;
        }

        @Override
        public List<String> getContentElements(Map<String, String> item) {
            List<String> cells = new ArrayList<>();
            for (String key : keys) {
                String value = item.get(key);
                // Missing and null values become empty cells, and other values are trimmed, so "
                // 5 " is written as "5".
                cells.add(value == null ? "" : value.trim());
            }
            return cells;
        }
    }
}
