/*
 * Writes one MT940-style statement message to the caller's stream on each export call, using
 * windows-1251 and CRLF line ends. The report header supplies the reference, bank and account,
 * statement date, both balances and the client name. Each topic from the report's iterator becomes
 * a :61: turnover line followed by a :86: details line. Every line passes through writeLine. The
 * stream is flushed after the closing "-" and is never closed, so several calls append messages to
 * the same stream.
 */
package com.melrinia.ibank.export.machine.opers.multicash;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Выписка MultiCash (сообщение MT940, Windows-1251, CRLF, каждое сообщение оканчивается "-").
 * Поле :20: - номер VIP (заголовок VIP_NUM), :25: - БИК/счет, счет обрезается или дополняется
 * пробелами до accountLength; наименование клиента (CLIENT_NAME) - в итоговом :86:. Каждый
 * вызов export дописывает одно сообщение.
 */
public class MultiCashOpersExporter {

    private static final Charset CHARSET = Charset.forName("windows-1251");
    /**
     * Purpose text is cut into chunks of this length for subfields ?20 to ?29, so at most 270
     * characters of it are written and the rest is dropped.
     */
    private static final int DETAILS_LINE_LENGTH = 27;

    private final OutputStream outputStream;
    /**
     * Fixed width of the account in :25:. Shorter accounts are padded with spaces and longer ones
     * are cut to this width.
     */
    private final int accountLength;

    public MultiCashOpersExporter(OutputStream outputStream, int accountLength) {
        this.outputStream = outputStream;
        this.accountLength = accountLength;
    }

    public void export(OperationsReport report) {
        Map<String, String> header = report.getHeader();
        // Read once and used in both the opening and the closing balance lines.
        String currency = MachineExportUtils.trimToEmpty(header.get("CURRENCY"));
        try {
            writeLine(":20:" + MachineExportUtils.trimToEmpty(header.get("VIP_NUM")));
            writeLine(":25:" + MachineExportUtils.trimToEmpty(header.get("BIC")) + "/" + formatAccount(header.get("AC")));
            // Statement number is the end date "ED" as two-digit year plus day of year. For
            // example, 05.02.2024 gives "24036".
            writeLine(":28C:" + formatDate(header.get("ED"), "yyDDD"));
            writeLine(":60F:" + balance(header.get("IB"), header.get("BD"), currency));
            Iterator<Map<String, String>> topics = report.getTopics();
            while (topics.hasNext()) {
                Map<String, String> topic = topics.next();
                // The side is chosen by the debit amount: a non-empty "D" makes a debit line with
                // that amount. Otherwise the "C" amount is used and the line is marked C, even
                // when that amount is empty too.
                String debit = MachineExportUtils.toPlainAmount(topic.get("D"));
                boolean isDebit = !debit.isEmpty();
                String amount = isDebit ? debit : MachineExportUtils.toPlainAmount(topic.get("C"));
                String reference = MachineExportUtils.trimToEmpty(topic.get("ND"));
                // Value date yyMMdd and entry date MMdd both come from "OD", followed by the D/C
                // mark, the amount with a decimal comma, "N", a three-character code and the
                // reference. For example, OD 05.02.2024, D 1500.00, OC "1" and an empty ND give
                // ":61:2402050205D1500,00N001NONREF".
                writeLine(":61:" + formatDate(topic.get("OD"), "yyMMdd") + formatDate(topic.get("OD"), "MMdd")
                        + (isDebit ? "D" : "C") + amount.replace('.', ',') + "N"
                        + codeOf(topic.get("OC")) + (reference.isEmpty() ? "NONREF" : reference));
                StringBuilder details = new StringBuilder(":86:");
                details.append(MachineExportUtils.trimToEmpty(topic.get("OC")));
                String purpose = MachineExportUtils.toSingleLine(topic.get("NP"));
                // Chunk i covers [i, i+27) and is numbered from ?20 up. The loop stops at the end
                // of the text or after ?29. For example, 60 characters give ?20 (0–27), ?21
                // (27–54) and ?22 (54–60).
                for (int i = 0, part = 20; i < purpose.length() && part <= 29; i += DETAILS_LINE_LENGTH, part++) {
                    details.append('?').append(part)
                            .append(purpose, i, Math.min(purpose.length(), i + DETAILS_LINE_LENGTH));
                }
                // Subfields ?30 to ?33 are always appended after the purpose chunks, in this fixed
                // order, even when their values are empty.
                details.append("?30").append(MachineExportUtils.trimToEmpty(topic.get("CBB")));
                details.append("?31").append(MachineExportUtils.trimToEmpty(topic.get("CA")));
                details.append("?32").append(MachineExportUtils.toSingleLine(topic.get("CN")));
                details.append("?33").append(MachineExportUtils.trimToEmpty(topic.get("CI")));
                writeLine(details.toString());
            }
            // Closing balance takes amount "OB" and is dated with the end date "ED". The opening
            // balance uses "IB" with "BD".
            writeLine(":62F:" + balance(header.get("OB"), header.get("ED"), currency));
            writeLine(":86:" + MachineExportUtils.toSingleLine(header.get("CLIENT_NAME")));
            // The "-" line ends the message and must come before the flush, so that the caller
            // sees a complete message.
            writeLine("-");
            outputStream.flush();
        } catch (IOException e) {
            // Lines written before the failure stay in the stream.
            throw new RuntimeException("Ошибка при экспорте операций в формат MultiCash", e);
        }
    }

    /**
     * Example with accountLength 20: "12345" becomes "12345" followed by 15 spaces, and a
     * 25-character account keeps its first 20 characters.
     */
    private String formatAccount(String account) {
        String value = MachineExportUtils.trimToEmpty(account);
        if (value.length() > accountLength) {
            return value.substring(0, accountLength);
        }
        StringBuilder result = new StringBuilder(value);
        while (result.length() < accountLength) {
            result.append(' ');
        }
        return result.toString();
    }

    /**
     * Остаток со знаком C/D, датой YYMMDD, валютой и суммой с запятой.
     */
    private static String balance(String amount, String date, String currency) {
        // An empty amount is written as a zero credit balance "0,00".
        String value = MachineExportUtils.toPlainAmount(amount);
        if (value.isEmpty()) {
            value = "0.00";
        }
        // The leading minus turns into the D mark and is stripped from the amount. For example,
        // "-250.50" dated 01.02.2024 with currency RUB gives "D240201RUB250,50".
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1);
        }
        return (negative ? "D" : "C") + formatDate(date, "yyMMdd") + currency + value.replace('.', ',');
    }

    private static String codeOf(String operationCode) {
        String code = MachineExportUtils.trimToEmpty(operationCode);
        // Pads with zeros and keeps the last three characters: "1" gives "001" and "12" gives
        // "012". A longer code such as "1234" also keeps only its last three, "234". An empty code
        // gives "MSC".
        return code.isEmpty() ? "MSC" : ("0000" + code).substring(code.length() + 1);
    }

    /**
     * Дата dd.MM.yyyy (возможно со временем) в указанном шаблоне; пустая дата - текущая.
     */
    private static String formatDate(String date, String pattern) {
        // The current date is kept when the trimmed text is shorter than 10 characters. Otherwise
        // only the first 10 characters are parsed, so a trailing time is ignored.
        Date value = new Date();
        String text = MachineExportUtils.trimToEmpty(date);
        if (text.length() >= 10) {
            try {
                // A new formatter is created on each call because SimpleDateFormat is not
                // thread-safe. Text that does not parse raises IllegalArgumentException and stops
                // the export.
                value = new SimpleDateFormat("dd.MM.yyyy").parse(text.substring(0, 10));
            } catch (ParseException e) {
                throw new IllegalArgumentException("Неверная дата: " + date, e);
            }
        }
        return new SimpleDateFormat(pattern).format(value);
    }

    private void writeLine(String line) throws IOException {
        // String.getBytes replaces characters that windows-1251 cannot encode with the charset's
        // replacement byte instead of failing.
        outputStream.write((line + "\r\n").getBytes(CHARSET));
    }
}
