/*
 * Writes the operations of one or more accounts into one CSV stream. export is called once per
 * account on the same instance: the first call writes the header row, and every call appends one
 * row per operation and then flushes. The column order is account and currency (multi-account
 * files only), client name, the fixed COLUMNS, then operation id. Rows are built with
 * CsvExporter.joinLine, so quoting and the Windows-1251 encoding match CsvExporter.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Операции в CSV: одна строка заголовка на файл, затем по строке на операцию. Когда в файле
 * несколько счетов, добавляются колонки счета и валюты; по настройкам - колонки клиента и
 * идентификатора операции.
 */
public class CsvOpersExporter {

    /**
     * Each entry is the topic key followed by the header title. Both the header loop and the row
     * loop walk this array, which keeps titles and values aligned.
     */
    private static final String[][] COLUMNS = {
            {"OD", "Дата операции"},
            {"ND", "Номер документа"},
            {"DD", "Дата документа"},
            {"OC", "Шифр операции"},
            {"D", "Дебет"},
            {"C", "Кредит"},
            {"CN", "Корреспондент"},
            {"CI", "ИНН корреспондента"},
            {"CKPP", "КПП корреспондента"},
            {"CA", "Счет корреспондента"},
            {"CBN", "Банк корреспондента"},
            {"CBB", "БИК банка корреспондента"},
            {"CBA", "Корр. счет банка корреспондента"},
            {"NP", "Назначение платежа"},
            {"CODE", "Код"},
            {"CK", "КБК"}
    };

    private final CsvOpersExporterHelper helper;
    private final CsvSeparatorType separatorType;
    private final boolean singleAccount;
    private final OutputStream outputStream;
    /**
     * Set after the first call, so later accounts append rows without repeating the header.
     */
    private boolean headerWritten;

    public CsvOpersExporter(CsvOpersExporterHelper helper, CsvSeparatorType separatorType, boolean singleAccount,
                            OutputStream outputStream) {
        this.helper = helper;
        this.separatorType = separatorType;
        this.singleAccount = singleAccount;
        this.outputStream = outputStream;
    }

    public void export(Iterator<Map<String, String>> topics, OpersExportInfo exportInfo) {
        // A multiclient setup forces the client column even when client names are not requested.
        // The flags are read on every call but used for the header only once, so they must not
        // change between calls or rows stop lining up with the header.
        boolean clientName = helper.isExportClientName() || helper.isMulticlient();
        boolean operId = helper.isExportOperId();
        try {
            if (!headerWritten) {
                List<String> header = new ArrayList<>();
                if (!singleAccount) {
                    header.add("Счет");
                    header.add("Валюта");
                }
                if (clientName) {
                    header.add("Клиент");
                }
                for (String[] column : COLUMNS) {
                    header.add(column[1]);
                }
                if (operId) {
                    header.add("Идентификатор операции");
                }
                writeLine(header);
                headerWritten = true;
            }
            // Currency and organization name are looked up once per call, that is per account, and
            // repeated on every row. The helper is not asked when the column is absent.
            String currency = singleAccount ? null : helper.getAccountCurrency(exportInfo);
            String organizationName = clientName ? helper.getOrganizationName(exportInfo.getOrganizationId()) : null;
            while (topics.hasNext()) {
                Map<String, String> topic = topics.next();
                List<String> line = new ArrayList<>();
                if (!singleAccount) {
                    line.add(MachineExportUtils.trimToEmpty(topic.get("AC")));
                    line.add(MachineExportUtils.trimToEmpty(currency));
                }
                if (clientName) {
                    line.add(MachineExportUtils.trimToEmpty(organizationName));
                }
                for (String[] column : COLUMNS) {
                    String value = topic.get(column[0]);
                    // Debit and credit are normalized, so "1 234,56" becomes "1234.56". Other
                    // values are flattened to one line, and null becomes an empty cell.
                    line.add("D".equals(column[0]) || "C".equals(column[0])
                            ? MachineExportUtils.toPlainAmount(value) : MachineExportUtils.toSingleLine(value));
                }
                if (operId) {
                    line.add(MachineExportUtils.trimToEmpty(topic.get("OPERID")));
                }
                writeLine(line);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте операций в формат CSV", e);
        }
    }

    private void writeLine(List<String> cells) throws IOException {
        outputStream.write((CsvExporter.joinLine(cells, separatorType) + "\r\n").getBytes(CsvExporter.CHARSET));
    }
}
