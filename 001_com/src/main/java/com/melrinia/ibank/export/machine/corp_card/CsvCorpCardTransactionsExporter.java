/*
 * Writes corporate card transactions as CSV. export() hands the stored iterator of string maps to
 * a CsvExporter together with a TransactionProcessor, which supplies the header row and one row
 * per map. Both rows are built by walking the ExportFields enum in declaration order, so titles
 * and values stay column-aligned. Adding, removing or reordering an enum constant changes the
 * header and the content together. Each cell is looked up in the map by the constant's key name
 * and passed through MachineExportUtils.trimToEmpty.
 */
package com.melrinia.ibank.export.machine.corp_card;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.CsvReportProcessor;
import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Экспорт операций по карте в формат csv.
 */
public class CsvCorpCardTransactionsExporter {

    /**
     * Map keys each transaction map is read by; a key missing from a map reaches trimToEmpty as
     * null, since Map.get returns null for absent keys.
     */
    public static final String TRANSACTION_DATE_KEY_NAME = "transactionDate";
    public static final String AMOUNT_KEY_NAME = "amount";
    public static final String CURRENCY_KEY_NAME = "currency";
    public static final String DETAILS_KEY_NAME = "details";
    public static final String OPER_DATE_KEY_NAME = "operDate";
    public static final String FEE_KEY_NAME = "fee";
    public static final String OPER_AMOUNT_KEY_NAME = "operAmount";
    public static final String MCC_KEY_NAME = "mcc";
    public static final String LOCATION_KEY_NAME = "location";
    public static final String APPROVAL_KEY_NAME = "approval";
    public static final String REF_KEY_NAME = "ref";

    private final CsvSeparatorType csvSeparatorType;
    private final OutputStream outputStream;
    private final Iterator<Map<String, String>> transactions;

    public CsvCorpCardTransactionsExporter(CsvSeparatorType csvSeparatorType, OutputStream outputStream, Iterator<Map<String, String>> transactions) {

        this.csvSeparatorType = csvSeparatorType;
        this.outputStream = outputStream;
        this.transactions = transactions;
    }

    public void export() {
        new CsvExporter(csvSeparatorType, outputStream, new TransactionProcessor()).export(transactions);
    }

    /**
     * Column definitions: declaration order is the CSV column order, title is the header text, and
     * keyName is the map key read for every row.
     */
    enum ExportFields {
        TRANSACTION_DATE("Дата транзакции", TRANSACTION_DATE_KEY_NAME),
        AMOUNT("Сумма", AMOUNT_KEY_NAME),
        CURRENCY("Валюта", CURRENCY_KEY_NAME),
        DETAILS("Основание", DETAILS_KEY_NAME),
        OPER_DATE("Дата обработки", OPER_DATE_KEY_NAME),
        FEE("Комиссия", FEE_KEY_NAME),
        OPER_AMOUNT("Сумма в валюте счета", OPER_AMOUNT_KEY_NAME),
        MCC("MCC", MCC_KEY_NAME),
        LOCATION("Место проведения", LOCATION_KEY_NAME),
        APPROVAL("Код авторизации", APPROVAL_KEY_NAME),
        REF("Референс", REF_KEY_NAME);

        private final String title;
        final String keyName;

        ExportFields(String title, String keyName) {
            this.title = title;
            this.keyName = keyName;
        }

    }

    static class TransactionProcessor implements CsvReportProcessor {
        private TransactionProcessor() {
        }

        @Override
        public List<String> getHeaderElements() {
            List<String> res = new ArrayList<>();
            for (ExportFields field : ExportFields.values()) {
                res.add(field.title);
            }
            return res;
        }

        @Override
        public List<String> getContentElements(Map<String, String> item) {
            List<String> res = new ArrayList<>();
            for (ExportFields field : ExportFields.values()) {
                // Values follow ExportFields order, matching getHeaderElements; map entries under
                // keys not listed in ExportFields are never written.
                res.add(MachineExportUtils.trimToEmpty(item.get(field.keyName)));
            }
            return res;
        }
    }

}
