/*
 * Writes a CSV document to an output stream. export writes the header row from the
 * CsvReportProcessor, then one row per item from the iterator, and flushes once at the end.
 * joinLine is public so other exporters build rows with the same quoting. Each row is encoded
 * separately, and any IOException is rethrown unchecked.
 */
package com.melrinia.ibank.export.machine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CSV в кодировке Windows-1251, строки оканчиваются CRLF. Ячейка с разделителем, кавычкой или
 * переводом строки берётся в кавычки, кавычки внутри удваиваются.
 */
public class CsvExporter {

    public static final Charset CHARSET = Charset.forName("windows-1251");
    private static final String LINE_END = "\r\n";

    private final CsvSeparatorType separatorType;
    private final OutputStream outputStream;
    private final CsvReportProcessor processor;

    public CsvExporter(CsvSeparatorType separatorType, OutputStream outputStream, CsvReportProcessor processor) {
        this.separatorType = separatorType;
        this.outputStream = outputStream;
        this.processor = processor;
    }

    /**
     * The stream is flushed but not closed here. A RuntimeException thrown by the processor
     * propagates without a flush.
     */
    public void export(Iterator<Map<String, String>> items) {
        try {
            writeLine(processor.getHeaderElements());
            while (items.hasNext()) {
                writeLine(processor.getContentElements(items.next()));
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте в формат CSV", e);
        }
    }

    private void writeLine(List<String> cells) throws IOException {
        outputStream.write((joinLine(cells, separatorType) + LINE_END).getBytes(CHARSET));
    }

    /**
     * Cells are joined in list order; an empty list yields an empty string, so that row is just
     * CRLF.
     */
    public static String joinLine(List<String> cells, CsvSeparatorType separatorType) {
        String separator = separatorType.getSymbol();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                line.append(separator);
            }
            line.append(quote(cells.get(i), separator));
        }
        return line.toString();
    }

    private static String quote(String cell, String separator) {
        // A null cell is written as an empty cell.
        String value = cell == null ? "" : cell;
        // Quoting is checked against the configured separator only, so a comma stays bare when the
        // separator is a semicolon. Example with ";": the cell a;"b" becomes "a;""b""".
        if (value.contains(separator) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
