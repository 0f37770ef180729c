/*
 * Writes a bank-client exchange text file in three steps, called in order on one instance:
 * exportBeginAndHeaders once with every account header, exportTopics once per account, then
 * exportEnd. Each line is KEY=value or a bare marker, encoded in Windows-1251 and ended with CRLF,
 * and writeLine rethrows each IOException unchecked. Only exportEnd flushes. Organization and bank
 * details come from the helper, and account and operation values come from the maps by short keys
 * such as AC, D and C.
 */
package com.melrinia.ibank.export.machine.opers._1c;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Файл обмена 1CClientBankExchange (версия формата 1.03, кодировка Windows): блок начала с
 * секциями всех счетов, затем документы счетов в порядке вызовов exportTopics, затем КонецФайла.
 */
public class _1COpersExporter {

    private static final Charset CHARSET = Charset.forName("windows-1251");
    private static final String DATE_PATTERN = "dd.MM.yyyy";

    private final _1COpersExporterHelper helper;
    private final OutputStream outputStream;

    public _1COpersExporter(_1COpersExporterHelper helper, OutputStream outputStream) {
        this.helper = helper;
        this.outputStream = outputStream;
    }

    /**
     * The headers are iterated three times: for the date range, the account list and the
     * per-account sections. The collection must therefore yield the same elements on each pass.
     * The creation date and time both come from one Date, so they agree.
     */
    public void exportBeginAndHeaders(Collection<Map<String, String>> headers) {
        Date now = new Date();
        String beginDate = null;
        String endDate = null;
        for (Map<String, String> header : headers) {
            // The file's begin date is the earliest BD across headers and its end date the latest
            // ED. If no header has a value, the line is written empty, because writeValue turns
            // null into "".
            beginDate = minDate(beginDate, header.get("BD"), true);
            endDate = minDate(endDate, header.get("ED"), false);
        }
        writeLine("1CClientBankExchange");
        writeValue("ВерсияФормата", "1.03");
        writeValue("Кодировка", "Windows");
        writeValue("Отправитель", "");
        writeValue("Получатель", "1С:Предприятие");
        writeValue("ДатаСоздания", new SimpleDateFormat(DATE_PATTERN).format(now));
        writeValue("ВремяСоздания", new SimpleDateFormat("HH:mm:ss").format(now));
        writeValue("ДатаНачала", beginDate);
        writeValue("ДатаКонца", endDate);
        for (Map<String, String> header : headers) {
            writeValue("РасчСчет", header.get("AC"));
        }
        for (Map<String, String> header : headers) {
            writeLine("СекцияРасчСчет");
            writeValue("ДатаНачала", header.get("BD"));
            writeValue("ДатаКонца", header.get("ED"));
            writeValue("РасчСчет", header.get("AC"));
            // Balances and turnovers pass through toPlainAmount, so "1 000,50" is written as
            // "1000.50".
            writeValue("НачальныйОстаток", MachineExportUtils.toPlainAmount(header.get("IB")));
            writeValue("ВсегоПоступило", MachineExportUtils.toPlainAmount(header.get("CV")));
            writeValue("ВсегоСписано", MachineExportUtils.toPlainAmount(header.get("DV")));
            writeValue("КонечныйОстаток", MachineExportUtils.toPlainAmount(header.get("OB")));
            writeLine("КонецРасчСчет");
        }
    }

    /**
     * Organization details and AccountInfo are fetched once before the loop and reused for every
     * operation; the iterator is consumed.
     */
    public void exportTopics(OpersExportInfo exportInfo, Iterator<Map<String, String>> topics) {
        long organizationId = exportInfo.getOrganizationId();
        String name = helper.getOrganizationName(organizationId);
        String inn = helper.getOrganizationInn(organizationId);
        String kpp = helper.getOrganizationKpp(organizationId);
        _1COpersExporterHelper.AccountInfo accountInfo = helper.getAccountInfo(exportInfo);

        while (topics.hasNext()) {
            Map<String, String> topic = topics.next();
            // An operation is a debit when D is non-blank. Then the client is the payer, the
            // amount comes from D and the date key is ДатаСписано. Otherwise the roles swap, the
            // amount comes from C and the date key is ДатаПоступило.
            boolean debit = !MachineExportUtils.trimToEmpty(topic.get("D")).isEmpty();
            // Both arrays follow writeParty's layout: account, name, INN, KPP, bank, BIC, bank
            // correspondent account.
            String[] client = {topic.get("AC"), name, inn, kpp, accountInfo.getBank(), accountInfo.getBankBic(),
                    accountInfo.getBankAcc()};
            String[] corr = {topic.get("CA"), topic.get("CN"), topic.get("CI"), topic.get("CKPP"), topic.get("CBN"),
                    topic.get("CBB"), topic.get("CBA")};
            String[] payer = debit ? client : corr;
            String[] recipient = debit ? corr : client;

            writeValue("СекцияДокумент", helper.getOperationDescription(topic.get("OC"), accountInfo.getCurrency()));
            writeValue("Номер", topic.get("ND"));
            String docDate = MachineExportUtils.trimToEmpty(topic.get("DD"));
            // A blank document date falls back to the operation date OD.
            writeValue("Дата", docDate.isEmpty() ? topic.get("OD") : docDate);
            writeValue("Сумма", MachineExportUtils.toPlainAmount(debit ? topic.get("D") : topic.get("C")));
            writeParty("Плательщик", payer);
            writeParty("Получатель", recipient);
            writeValue(debit ? "ДатаСписано" : "ДатаПоступило", topic.get("OD"));
            writeValue("ВидОплаты", topic.get("OC"));
            writeValue("Код", topic.get("CODE"));
            writeValue("Очередность", topic.get("QUEUE"));
            // The budget-payment block is written only when CC is non-blank; otherwise none of its
            // eight lines appear.
            if (!MachineExportUtils.trimToEmpty(topic.get("CC")).isEmpty()) {
                writeValue("СтатусСоставителя", topic.get("CC"));
                writeValue("ПоказательКБК", topic.get("CK"));
                writeValue("ОКАТО", topic.get("CO"));
                writeValue("ПоказательОснования", topic.get("CB"));
                writeValue("ПоказательПериода", topic.get("CP"));
                writeValue("ПоказательНомера", topic.get("CND"));
                writeValue("ПоказательДаты", topic.get("CDD"));
                writeValue("ПоказательТипа", topic.get("CT"));
            }
            // The purpose is flattened because a line break would end the KEY=value line early.
            writeValue("НазначениеПлатежа", MachineExportUtils.toSingleLine(topic.get("NP")));
            writeLine("КонецДокумента");
        }
    }

    public void exportEnd() {
        writeLine("КонецФайла");
        try {
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте в формат 1С", e);
        }
    }

    /**
     * Реквизиты стороны: счет, наименование, ИНН, КПП, банк, БИК, корр. счет банка.
     */
    private void writeParty(String prefix, String[] party) {
        // Index 0 feeds both the Счет and the РасчСчет lines.
        writeValue(prefix + "Счет", party[0]);
        writeValue(prefix, party[1]);
        writeValue(prefix + "ИНН", party[2]);
        writeValue(prefix + "КПП", party[3]);
        writeValue(prefix + "РасчСчет", party[0]);
        writeValue(prefix + "Банк1", party[4]);
        writeValue(prefix + "БИК", party[5]);
        writeValue(prefix + "Корсчет", party[6]);
    }

    /**
     * Меньшая (first=true) или большая из двух дат dd.MM.yyyy; пустые значения пропускаются.
     */
    private static String minDate(String current, String candidate, boolean first) {
        // A blank candidate never replaces current. The first non-blank candidate is taken without
        // parsing. After that, if either side fails to parse, current is kept.
        if (candidate == null || candidate.isEmpty()) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        try {
            // A fresh SimpleDateFormat is made per call. It is lenient by default, so an
            // out-of-range day or month rolls over instead of failing.
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
            int cmp = format.parse(candidate).compareTo(format.parse(current));
            return (first ? cmp < 0 : cmp > 0) ? candidate : current;
        } catch (ParseException e) {
            return current;
        }
    }

    /**
     * Values are trimmed and null becomes empty, so a missing map key still yields a "KEY=" line.
     */
    private void writeValue(String key, String value) {
        writeLine(key + "=" + MachineExportUtils.trimToEmpty(value));
    }

    private void writeLine(String line) {
        try {
            outputStream.write((line + "\r\n").getBytes(CHARSET));
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте в формат 1С", e);
        }
    }
}
