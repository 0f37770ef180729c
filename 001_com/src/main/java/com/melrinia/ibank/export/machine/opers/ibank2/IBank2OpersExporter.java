/*
 * Serializes account statements into one stream as key=value text. Each export call writes a
 * content-type line, a blank line, the mapped header fields and then every operation's fields
 * under indexed keys. All statements of a file must go through the same instance, because the
 * first flag decides whether a separating blank line is written. export also collects the signing
 * key ids found in the header and operations and returns them.
 */
package com.melrinia.ibank.export.machine.opers.ibank2;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Выписка в текстовом формате IBANK2 (как у писем: строка Content-Type, пустая строка, затем
 * строки КЛЮЧ=значение; Windows-1251, CRLF). Поля операций пишутся как OPERATIONS.n.КЛЮЧ,
 * n с нуля. Каждый вызов export дописывает одну выписку, выписки разделены пустой строкой.
 */
public class IBank2OpersExporter {

    private static final Charset CHARSET = Charset.forName("windows-1251");

    /**
     * Pairs of header map key and output key, written in this order; keys absent from the map are
     * skipped.
     */
    private static final String[][] HEADER_FIELDS = {
            {"AC", "ACCOUNT"},
            {"BIC", "BIC"},
            {"CURRENCY", "CURRENCY"},
            {"BD", "DATE_FROM"},
            {"ED", "DATE_TO"},
            {"LOD", "LAST_OPER_DATE"},
            {"IB", "IN_REST"},
            {"DV", "DEBIT"},
            {"CV", "CREDIT"},
            {"OB", "OUT_REST"},
            {"F", "PRELIMINARY"},
            {"TS", "TIMESTAMP"},
            {"KEY_ID", "KEY_ID"},
            {"SIGN", "SIGN"},
            {"SIGN_TS", "SIGN_TS"},
            {"OWNER_KEY_INF", "OWNER_KEY_INF"}
    };

    private static final String[] OPERATION_FIELDS = {
            "OD", "ND", "DD", "OC", "D", "C", "CN", "CI", "CKPP", "CA", "CBN", "CBB", "CBA", "NP", "QUEUE",
            "CODE", "CC", "CK", "CO", "CB", "CP", "CND", "CDD", "CT", "RF", "REF", "OPERID", "HASH",
            "KEY_ID", "SIGN", "SIGN_TS", "OWNER_KEY_INF"
    };

    private final OutputStream outputStream;
    /**
     * True until the first export, so a blank line precedes every statement except the first.
     */
    private boolean first = true;

    public IBank2OpersExporter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * @return идентификаторы ключей, которыми подписаны выписка и операции
     */
    public Set<BigInteger> export(OperationsReport report) {
        Set<BigInteger> keyIds = new HashSet<>();
        Map<String, String> header = report.getHeader();
        try {
            if (!first) {
                writeLine("");
            }
            first = false;
            writeLine("Content-Type=doc/extract");
            writeLine("");
            for (String[] field : HEADER_FIELDS) {
                String value = header.get(field[0]);
                // A header value is written whenever present, even if empty, giving "KEY=".
                // Operation values below are skipped when empty.
                if (value != null) {
                    writeValue(field[1], isAmount(field[0]) ? MachineExportUtils.toPlainAmount(value) : value);
                }
            }
            addKeyId(keyIds, header.get("KEY_ID"));
            Iterator<Map<String, String>> topics = report.getTopics();
            // The index restarts at zero for each statement and counts operations, so the second
            // operation's debit is written as OPERATIONS.1.D.
            int index = 0;
            while (topics.hasNext()) {
                Map<String, String> topic = topics.next();
                for (String field : OPERATION_FIELDS) {
                    String value = topic.get(field);
                    if (value != null && !value.isEmpty()) {
                        writeValue("OPERATIONS." + index + "." + field,
                                "D".equals(field) || "C".equals(field) ? MachineExportUtils.toPlainAmount(value) : value);
                    }
                }
                addKeyId(keyIds, topic.get("KEY_ID"));
                index++;
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте операций в формат IBANK2", e);
        }
        return keyIds;
    }

    private static boolean isAmount(String key) {
        return "IB".equals(key) || "OB".equals(key) || "DV".equals(key) || "CV".equals(key);
    }

    /**
     * Blank ids are ignored and the set drops duplicates: a header id 7 and operations with 7 and
     * 9 give {7, 9}. A non-decimal id makes the BigInteger constructor throw
     * NumberFormatException, which leaves export unwrapped.
     */
    private static void addKeyId(Set<BigInteger> keyIds, String keyId) {
        String value = MachineExportUtils.trimToEmpty(keyId);
        if (!value.isEmpty()) {
            keyIds.add(new BigInteger(value));
        }
    }

    private void writeValue(String key, String value) throws IOException {
        // Многострочные значения (назначение платежа) остаются в одной строке.
        writeLine(key + "=" + MachineExportUtils.toSingleLine(value));
    }

    private void writeLine(String line) throws IOException {
        outputStream.write((line + "\r\n").getBytes(CHARSET));
    }
}
