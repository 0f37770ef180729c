/*
 * Writes one STF statement block per export call to the caller's stream as KEY=value lines. Values
 * come from three places: the report header, the helper's account info, and the helper's
 * organization data looked up by the export info's organization id. Each topic of the report adds
 * an $OPERATION block in iterator order. Every value passes through writeValue, so it stays on its
 * own line. The stream is flushed at the end and left open, so later calls append further blocks.
 */
package com.melrinia.ibank.export.machine.opers.stf;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

/**
 * Выписка в текстовом формате STF (Windows-1251, строки КЛЮЧ=значение, CRLF). На каждый счет
 * блок $STATEMENT ... $STATEMENT_END с реквизитами счета и остатками, внутри по блоку
 * $OPERATION ... $OPERATION_END на операцию.
 */
public class StfOpersExporter {

    private static final Charset CHARSET = Charset.forName("windows-1251");

    private final OutputStream outputStream;
    /**
     * Supplies account and organization data that the report does not contain.
     */
    private final StfOpersExporterHelper helper;

    public StfOpersExporter(OutputStream outputStream, StfOpersExporterHelper helper) {
        this.outputStream = outputStream;
        this.helper = helper;
    }

    public void export(OperationsReport report, OpersExportInfo exportInfo) {
        Map<String, String> header = report.getHeader();
        long organizationId = exportInfo.getOrganizationId();
        // Fetched before anything is written, so a failure here leaves the stream untouched and is
        // not wrapped like the IOException below.
        StfOpersExporterHelper.AccountInfo accountInfo = helper.getAccountInfo(exportInfo);
        try {
            writeLine("$STATEMENT");
            writeValue("ACCOUNT", header.get("AC"));
            writeValue("ACCOUNT_NAME", accountInfo.getAccountName());
            writeValue("CURRENCY", accountInfo.getCurrency());
            // Flags become single letters or digits: an active account gives "A" and any other
            // gives "P", and a loan account gives LOAN=1, otherwise 0.
            writeValue("ACCOUNT_KIND", accountInfo.isActive() ? "A" : "P");
            writeValue("LOAN", accountInfo.isLoan() ? "1" : "0");
            writeValue("BANK_BIC", header.get("BIC"));
            writeValue("BANK_CORR_ACCOUNT", accountInfo.getBankCorrAccount());
            writeValue("CLIENT_NAME", helper.getOrganizationName(organizationId));
            writeValue("CLIENT_INN", helper.getOrganizationInn(organizationId));
            writeValue("CLIENT_KPP", helper.getOrganizationKpp(organizationId));
            writeValue("DATE_FROM", header.get("BD"));
            writeValue("DATE_TO", header.get("ED"));
            writeValue("LAST_OPER_DATE", header.get("LOD"));
            // Amounts are normalized by toPlainAmount, while dates and names are written as the
            // header gives them.
            writeValue("IN_REST", MachineExportUtils.toPlainAmount(header.get("IB")));
            writeValue("DEBIT", MachineExportUtils.toPlainAmount(header.get("DV")));
            writeValue("CREDIT", MachineExportUtils.toPlainAmount(header.get("CV")));
            writeValue("OUT_REST", MachineExportUtils.toPlainAmount(header.get("OB")));
            // PRELIMINARY is 1 only when "F" is exactly "1". Any other value, or a missing one,
            // gives 0.
            writeValue("PRELIMINARY", "1".equals(header.get("F")) ? "1" : "0");
            Iterator<Map<String, String>> topics = report.getTopics();
            while (topics.hasNext()) {
                Map<String, String> topic = topics.next();
                // Every operation writes the same keys in the same order, whatever the topic
                // contains.
                writeLine("$OPERATION");
                writeValue("OPER_DATE", topic.get("OD"));
                writeValue("DOC_NUM", topic.get("ND"));
                writeValue("DOC_DATE", topic.get("DD"));
                writeValue("OPER_CODE", topic.get("OC"));
                // Debit and credit are both written for every operation, each normalized by
                // toPlainAmount.
                writeValue("DEBIT", MachineExportUtils.toPlainAmount(topic.get("D")));
                writeValue("CREDIT", MachineExportUtils.toPlainAmount(topic.get("C")));
                writeValue("CORR_NAME", topic.get("CN"));
                writeValue("CORR_INN", topic.get("CI"));
                writeValue("CORR_KPP", topic.get("CKPP"));
                writeValue("CORR_ACCOUNT", topic.get("CA"));
                writeValue("CORR_BANK_NAME", topic.get("CBN"));
                writeValue("CORR_BANK_BIC", topic.get("CBB"));
                writeValue("CORR_BANK_ACCOUNT", topic.get("CBA"));
                writeValue("PAYMENT_DETAILS", topic.get("NP"));
                writeValue("QUEUE", topic.get("QUEUE"));
                writeValue("CODE", topic.get("CODE"));
                writeValue("CHARGE_CREATOR", topic.get("CC"));
                writeValue("CHARGE_KBK", topic.get("CK"));
                writeValue("CHARGE_OKATO", topic.get("CO"));
                writeValue("CHARGE_BASIS", topic.get("CB"));
                writeValue("CHARGE_PERIOD", topic.get("CP"));
                writeValue("CHARGE_NUM_DOC", topic.get("CND"));
                writeValue("CHARGE_DATE_DOC", topic.get("CDD"));
                writeValue("CHARGE_TYPE", topic.get("CT"));
                writeLine("$OPERATION_END");
            }
            writeLine("$STATEMENT_END");
            // The stream is flushed but not closed, because it belongs to the caller.
            outputStream.flush();
        } catch (IOException e) {
            // Lines written before the failure stay in the stream, so the block may be incomplete.
            throw new RuntimeException("Ошибка при экспорте операций в формат STF", e);
        }
    }

    private void writeValue(String key, String value) throws IOException {
        // toSingleLine keeps a multi-line value such as a payment purpose from breaking the
        // KEY=value line layout.
        writeLine(key + "=" + MachineExportUtils.toSingleLine(value));
    }

    private void writeLine(String line) throws IOException {
        outputStream.write((line + "\r\n").getBytes(CHARSET));
    }
}
