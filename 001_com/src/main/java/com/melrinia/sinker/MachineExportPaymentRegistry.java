/*
 * Builds a payment-order registry as an XLS file inside a zip archive. invoke fetches payment
 * documents through a local DOC_LIST request and turns each one into a string map with the
 * client's name as payer. It spreads each payment's budget expense items into numbered section
 * columns, sorts the rows, and hands them to the XLS exporter together with header parameters and
 * a template loaded from the bank DAO. The zip is written to a temporary file registered under a
 * new process id, and that id is what the response carries. Sorting uses a chain of
 * PaymentComparator instances, and the number of distinct sections found decides which section
 * columns are hidden.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.xls.ExportXls;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Пакетная выгрузка реестра платежных поручений<br>
 * При отсутствии шаблона вываливается ошибка
 */
public class MachineExportPaymentRegistry implements RequestHandler {
    /**
     * Statuses dropped from the list result only when DOC_ID is non-null; each is matched against
     * the item's ST value as a string.
     */
    private static final List<String> PAYMENT_REGISTRY_FILTERED_STATUSES = Collections.unmodifiableList(
            Arrays.asList(Status.DRAFT.toString(),
                    Status.DRAFT_LOCAL.toString(),
                    Status.DELETED_DRAFT_LOCAL.toString()));

    /**
     * Used for the list request, for resolving field ids when building FIELDS, and for resolving
     * numeric sort keys to field names.
     */
    private static final String DOC_TYPE = "doc/payment";
    /**
     * Sent as MAP, while the metadata ids of the same names, in the same order, are sent as
     * FIELDS, so every name must exist in the document definition and its position must match its
     * id.
     */
    private static final String LOAD_FIELD_NAMES = "DATE_DOC;" + // Дата составления
            "NUM_DOC;" +    // Номер платежного поручения
            "PAYMENT_TYPE;" + // Тип платежа
            "PAYER_INN;" +    // ИНН плательщика
            "PAYER_NAME;" + // Наименование плательщика
            "PAYER_ACCOUNT;" + // Счет плательщика
            "AMOUNT;" + //Сумма
            "PAYER_BANK_NAME;" + // Наименование банка плательщика
            "PAYER_BANK_BIC;" + // БИК плательщика
            "PAYER_BANK_ACC;" + // Счет банка плательщика
            "RCPT_INN;" +    // ИНН получателя
            "RCPT_NAME;" + // Наименование получателя
            "RCPT_ACCOUNT;" + // Счет получателя
            "RCPT_BANK_NAME;" + // Наименование банка получателя
            "RCPT_BANK_BIC;" + // БИК получателя
            "RCPT_BANK_ACC;" + // Счет банка получателя
            "TYPE_OPER;" + // Вид операции
            "QUEUE;" +   // Очередность платежа
            "PAYMENT_DETAILS;" + // Назначение платежа
            "KPP;" +     //КПП плательщика
            "TERM;" +  // Срок платежа
            "RCPT_KPP;" + // КПП получателя
            "CHARGE_CREATOR;" +     // Статус составителя
            "CHARGE_KBK;" + // Код дохода по бюджетной классификации
            "CHARGE_OKATO;" + // Код ОКАТО
            "CHARGE_BASIS;" +    // Основание платежа
            "CHARGE_PERIOD;" +  // Налоговый период
            "CHARGE_NUM_DOC;" +   //Номер документа
            "CHARGE_DATE_DOC;" + //Дата документа
            "CHARGE_TYPE;" + // Тип платежа
            "REZ_FIELD;" + // Резервное поле
            "CONTRACT_CONCLUDE_DATE;" + // Дата заключения контракта
            "CONTRACT_NUM;" +    // Номер контракта
            "CODE;" + // Уникальный идентификатор платежа
            "CODE_PURPOSE"; // Код назначения платежа
    /**
     * Number of section column slots, SECTION_1 to SECTION_10, that addSectionNames considers;
     * slots above the count actually used get hidden.
     */
    private static final int MAX_SECTIONS_COUNT = 10;

    @Override
    public Response invoke(Request request) throws SinkerException {
        Response response;
        RequestParam param = request.param;
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        IVelnovioDao ibankDao = (IVelnovioDao) param.get("$ibank_dao");
        try {
            // The list of hidden field names later also receives the unused section columns and is
            // passed to the exporter as an array.
            List<String> hiddenFields = StringUtils.split(param.getProperty("HIDE_FIELD_NAMES"), ";");
            LocalRequestor localRequestor = (LocalRequestor) param.get("$local_requestor");
            Map<String, String> sectionNames = new HashMap<>();
            List<Map<String, String>> payments = new ArrayList<>();
            String bDate = param.getProperty("BDate");
            String eDate = param.getProperty("EDate");
            // A non-empty DOC_ID marks a single-document export, for which no REPORT_PERIOD is
            // written.
            boolean isOne = !StringUtils.isEmpty(param.getProperty("DOC_ID"));
            Date maxDate = null;
            Date minDate = null;
            boolean customBDate = !StringUtils.isEmpty(bDate);
            boolean customEDate = !StringUtils.isEmpty(eDate);
            for (Content item : getListPayments(localRequestor, param)) {
                Map<String, String> it2 = prepareContent(item, clientDao);
                // With EXPENCE_LIST hidden, no section values are filled and sectionNames stays
                // empty, so addSectionNames hides all ten slots.
                if (!hiddenFields.contains("EXPENCE_LIST")) {
                    addSections(it2, item, sectionNames, clientDao);
                }
                payments.add(it2);
                // Dates are tracked only for the bounds the request left empty. For example, with
                // BDate set and EDate empty, only maxDate is updated, and the period runs from
                // BDate to the latest DATE_DOC.
                if (!isOne && !(customBDate && customEDate)) {
                    Date curDate = DateUtils.parseDate(item.get("DATE_DOC"));
                    if (!customBDate && (minDate == null || minDate.after(curDate))) {
                        minDate = curDate;
                    }
                    if (!customEDate && (maxDate == null || maxDate.before(curDate))) {
                        maxDate = curDate;
                    }
                }
            }

            // The client's column sort state or the default order is applied before export, so the
            // rows reach the exporter already ordered.
            sortPayments(clientDao, payments, param.getProperty("COLUMN_SORT_STATE"));
            // sectionNames.size() is the number of distinct section names seen across all
            // payments, which is also the highest SECTION_n key created.
            addSectionNames(hiddenFields, sectionNames.size());
            Map<String, String> tmpExportParams = new HashMap<>();
            // Entries such as SECTION_1 mapped to a section name let the template print section
            // headers next to the other report parameters.
            tmpExportParams.putAll(sectionNames);
            tmpExportParams.put("BANK_TIME", getBankTime(localRequestor, param.getProperty("STATUS")));
            if (!isOne) {
                tmpExportParams.put("REPORT_PERIOD", MessageFormat.format("с {0} по {1}",
                        customBDate ? bDate : DateUtils.formatDate(minDate),
                        customEDate ? eDate : DateUtils.formatDate(maxDate)));
            }
            tmpExportParams.put("PRINT_SIGN", SystemProperties.load("reports.reestr.payment.print_sign", "false"));
            tmpExportParams.put("BANK_NAME_ENABLE", SystemProperties.load("reports.reestr.payment.bank_name_enable", "true"));
            tmpExportParams.put("REPORT_HEADER", param.getProperty("TITLE"));
            File exportFile = ExportUtils.createTempExportFile();
            String processId = String.valueOf(Handler.getNextProcessId());
            // The zip holds a single XLS entry. The try-with-resources closes the zip and the file
            // stream only after the entry is closed and the path is registered.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(exportFile), StandardCharsets.UTF_8)) {
                zip.putNextEntry(new ZipEntry("Реестр платежных поручений.xls"));
                try (InputStream templateContent = getTemplateContent(ibankDao)) {
                    ExportXls.exportPaymentRegistry(payments, templateContent, zip, hiddenFields.toArray(new String[hiddenFields.size()]), tmpExportParams);
                }
                zip.closeEntry();
                // Registering the path under processId lets a later request fetch the file by the
                // id returned in this response.
                Handler.addExportFile(processId, exportFile.getPath());
                response = new Response(request.uid, processId, "object");
            }
        } catch (Exception e) {
            // Any failure, including a missing template, a failed list request or a budget lookup
            // error, surfaces as this one code-4 error with a fixed message.
            throw new SinkerException(4, "Ошибка при экспорте реестра платежных поручений");
        }
        return response;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * A missing template schema, a null template and a DAO exception all end in the same code-4
     * error with the XLSTemplateNotFound message, and each is logged first.
     */
    private InputStream getTemplateContent(IVelnovioDao dao) throws SinkerException {
        try {
            if (!dao.existsSchema(XLSTemplate.class)) {
                String errorMsg = Messages.get("XLSTemplateNotFound");
                Handler.writeLog("XLSTemplateLoader: " + errorMsg);
                throw new SinkerException(4, errorMsg);
            }
            XLSTemplate template = dao.loadXlsTemplate("payment_list.xls", "Thoth");
            if (template != null) {
                // The template bytes sit in memory, so closing this stream in invoke only ends
                // reading.
                return new ByteArrayInputStream(template.content);
            } else {
                String errorMsg = Messages.get("XLSTemplateNotFound");
                Handler.writeLog("XLSTemplateLoader: " + errorMsg);
                throw new SinkerException(4, errorMsg);
            }
        } catch (px e) {
            String errorMsg = Messages.get("XLSTemplateNotFound");
            Handler.writeLog("XLSTemplateLoader: " + errorMsg, e);
            throw new SinkerException(4, errorMsg, e);
        }
    }

    /**
     * Builds the DOC_LIST properties from the request's status, optional document id and date
     * bounds. It runs the request locally and returns the content list, removing draft statuses
     * when a document id was given.
     */
    private List<Content> getListPayments(LocalRequestor localRequestor, RequestParam param) throws SinkerException {
        final String status = param.getProperty("STATUS");
        final String docId = param.getProperty("DOC_ID");
        final String bDate = param.getProperty("BDate");
        final String eDate = param.getProperty("EDate");
        Properties properties = new Properties();
        properties.put("DT", DOC_TYPE);
        properties.put("Filter", "payment.list.work");
        properties.put("STATUS", status);
        properties.put("FilterId", "budget_payment_list");

        if (!StringUtils.isEmpty(docId)) {
            properties.put("DOC_ID", docId);
        }
        if (!StringUtils.isEmpty(bDate)) {
            properties.put("BDate", bDate);
        }
        if (!StringUtils.isEmpty(eDate)) {
            properties.put("EDate", eDate);
        }
        ContentMeta dm = ContentConverter.getDocDef(DOC_TYPE);
        // Each name is replaced by its field id from the document definition and joined with ';',
        // keeping the order of LOAD_FIELD_NAMES.
        properties.put("FIELDS", Arrays.stream(LOAD_FIELD_NAMES.split(";"))
                .map(fn -> String.valueOf(dm.getField(fn).getId())).collect(Collectors.joining(";")));
        properties.put("MAP", LOAD_FIELD_NAMES);
        // addSections later reads keys with the BUDGET_EXPENSE_LIST.ITEMS. prefix from each
        // returned content, together with the payment fields.
        properties.put("ADDITIONAL_DOC_TYPE", "doc/budget_expense_list");
        properties.put("ADDITIONAL_FIELDS", String.valueOf(ContentConverter.getDocDef("doc/budget_expense_list").getField("ITEMS").getId()));
        properties.put("ADDITIONAL_MAP", "ITEMS");
        Request listRequest = new Request(null, "DOC_LIST", properties, null);
        Response listResponse = localRequestor.doLocalRequest(listRequest);
        List<Content> result = ((ListResponse) listResponse.getData()).getContent();
        // при запросе конкретного документа черновики в реестр не попадают
        return docId == null ? result : result.stream().filter(c -> !PAYMENT_REGISTRY_FILTERED_STATUSES.contains(c.get("ST"))).collect(Collectors.toList());
    }

    private String getBankTime(LocalRequestor localRequestor, String status) throws SinkerException {
        Properties properties = new Properties();
        // Status strings are compared whole, so only these exact lists ask for SYNCH_TIME. Any
        // other value, such as "2;3", sends GET_TIME without a TYPE.
        if ("2;3;4;12;32".equals(status) || "6;9006".equals(status) || "5".equals(status)) {
            properties.put("TYPE", "SYNCH_TIME");
        }
        Request request = new Request(null, "GET_TIME", properties, null);
        Response response = localRequestor.doLocalRequest(request);
        return (String) response.getData();
    }

    /**
     * Copies every entry into a fresh map, so the returned content is left untouched. It then
     * overwrites PAYER_NAME with the client name from the DAO for every row.
     */
    private Map<String, String> prepareContent(Content content, IVelnovioDao dao) throws px {
        Map<String, String> result = new HashMap<>();
        result.putAll(content);
        result.put("PAYER_NAME", dao.getClientName());
        return result;
    }

    /**
     * Reads the expense items of one payment and writes four columns per item under a section key.
     * It reuses the key of an already seen section name, or assigns the next free SECTION_n, so
     * the same section lands in the same columns across all payments.
     */
    private void addSections(Map<String, String> map, Content content, Map<String, String> sectionNames, IVelnovioDao dao) {
        String prefix = "BUDGET_EXPENSE_LIST.ITEMS.";
        // The loop stops at the first index without ITEM_SECTION_ID, so items must be numbered
        // contiguously from 0.
        for (int index = 0; content.get(prefix + index + ".ITEM_SECTION_ID") != null; ++index) {
            String sectionId = content.get(prefix + index + ".ITEM_SECTION_ID");
            String budgetId = content.get(prefix + index + ".ITEM_BUDGET_ID");
            String itemCode = content.get(prefix + index + ".ITEM_CODE");
            String itemAmount = content.get(prefix + index + ".ITEM_AMOUNT");
            // Long.parseLong fails on a missing or non-numeric id. Like the lookup errors, that
            // RuntimeException reaches invoke's catch.
            BudgetItemInfo itemInfo = getBudgetCode(dao, Long.parseLong(budgetId), Long.parseLong(sectionId), itemCode);
            String itemName = itemInfo.getStringValue("DESCRIPTION");
            BudgetCodeSectionInfo sectionInfo = getBudgetCodeSection(dao, Long.parseLong(sectionId));
            String sectionName = sectionInfo.getStringValue("NAME");
            String sectionKey = null;
            // Lookup is by section name, not by id, so two section ids with the same name share
            // one column group.
            for (Map.Entry<String, String> entry : sectionNames.entrySet()) {
                if (entry.getValue().equals(sectionName)) {
                    sectionKey = entry.getKey();
                    break;
                }
            }
            if (sectionKey == null) {
                // With SECTION_1 and SECTION_2 already known, a new name gets SECTION_3.
                sectionKey = "SECTION_" + (sectionNames.size() + 1);
                sectionNames.put(sectionKey, sectionName);
            }
            // The keys depend only on the section, so when one payment has two items in the same
            // section, the later item's code, name and amount replace the earlier ones.
            map.put(sectionKey + "_NAME", sectionName);
            map.put(sectionKey + "_ITEM_CODE", itemCode);
            map.put(sectionKey + "_ITEM_NAME", itemName);
            map.put(sectionKey + "_ITEM_AMOUNT", itemAmount);
        }
    }

    /**
     * With 3 sections used, index runs from 4 to 10 and adds 21 names, SECTION_4_ITEM_CODE through
     * SECTION_10_ITEM_AMOUNT. With 10 or more sections used, nothing is added.
     */
    private void addSectionNames(List<String> hiddenFields, int sectionsCount) {
        for (int index = sectionsCount + 1; index <= MAX_SECTIONS_COUNT; ++index) {
            String prefix = "SECTION_" + index + "_ITEM_";
            hiddenFields.add(prefix + "CODE");
            hiddenFields.add(prefix + "NAME");
            hiddenFields.add(prefix + "AMOUNT");
        }
    }

    /**
     * Turns a null result or a DAO exception into a RuntimeException whose message carries the
     * budget, section and code.
     */
    private BudgetItemInfo getBudgetCode(IVelnovioDao dao, long budget, long section, String itemCode) {
        try {
            BudgetItemInfo result = dao.loadBudgetItemInfo(budget, section, itemCode);
            if (result == null) {
                throw new RuntimeException(MessageFormat.format("Статья не найдена по индентификатору бюджета: {0}, " +
                        "идентификатору разреза: {1} и коду: {2}", budget, section, itemCode));
            }
            return result;
        } catch (px ex) {
            throw new RuntimeException("Ошибка при загрузке бюджетной статьи", ex);
        }
    }

    private BudgetCodeSectionInfo getBudgetCodeSection(IVelnovioDao dao, long sectionId) {
        try {
            BudgetCodeSectionInfo result = dao.loadBudgetCodeSection(sectionId);
            if (result == null) {
                throw new RuntimeException("Справочник аналитических разрезов не найден по идентификатору: " + sectionId);
            }
            return result;
        } catch (px ex) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", ex);
        }
    }

    private void sortPayments(IVelnovioDao dao, List<Map<String, String>> payments, String columnSort) throws px {
        // Free sorting applies only when this client property is exactly "true" and a sort state
        // was sent.
        String consumerState = dao.getClientProperty("REPORTS.REESTR.PAYMENT.FREE_SORT_ENABLE");
        List<PaymentComparator> comparators = new ArrayList<>();
        if ("true".equals(consumerState) && !StringUtils.isEmpty(columnSort)) {
            ContentMeta metaData = ContentConverter.getDocDef(DOC_TYPE);
            // Each token is a sign followed by a key: '+' means ascending and any other first
            // character means descending. For example, "+ST;-12" gives an ascending ST comparator
            // and a descending comparator for the field with id 12.
            for (String s : columnSort.split(";")) {
                String fieldName = getFieldName(s.substring(1), metaData);
                comparators.add(new PaymentComparator(fieldName, s.charAt(0) == '+'));
            }
        } else {
            // Default order: DATE_DOC descending, then NUM_DOC descending for documents sharing a
            // date.
            comparators.add(new PaymentComparator("DATE_DOC", false));
            comparators.add(new PaymentComparator("NUM_DOC", false));
        }
        // Collections.sort is stable, so sorting by the last comparator first and the first
        // comparator last makes the first one the primary key. In the "+ST;-12" example, rows are
        // ordered by ST, and field 12 only breaks ties.
        for (int i = comparators.size() - 1; i >= 0; --i) {
            Collections.sort(payments, comparators.get(i));
        }
    }

    /**
     * ST, COM, C and A are used as map keys as they are. Any other key must be a numeric field id,
     * which is resolved to its field name in the document definition.
     */
    private static String getFieldName(String key, ContentMeta metaData) {
        switch (key) {
            case "ST":
            case "COM":
            case "C":
            case "A":
                return key;
            default:
                return metaData.getField(Integer.parseInt(key)).getName();
        }
    }

    /**
     * Compares two payment rows on one field in one direction. The compare mode is fixed at
     * construction from the field name.
     */
    class PaymentComparator implements Comparator<Map<String, String>> {

        private String fieldName;
        private boolean isAsc;
        private int type;

        PaymentComparator(String fieldName, boolean isAsc) {
            this.fieldName = fieldName;
            this.isAsc = isAsc;
            // Fields not listed here keep type 0 and fall through to plain comparison of the
            // string values.
            if ("NUM_DOC".equals(fieldName) || "AMOUNT".equals(fieldName) || "SUM".equals(fieldName)) {
                type = 1;
            } else if ("DATE_DOC".equals(fieldName)) {
                type = 2;
            } else if ("ST".equals(fieldName)) {
                type = 3;
            }
        }

        @Override
        public int compare(Map<String, String> o1, Map<String, String> o2) {
            int result;
            // Numeric comparison puts "9" before "10", whereas string comparison would put "10"
            // first.
            if (type == 1) {
                BigDecimal val1 = new BigDecimal(o1.get(fieldName));
                BigDecimal val2 = new BigDecimal(o2.get(fieldName));
                result = val1.compareTo(val2);
            } else if (type == 2) {
                Date val1 = DateUtils.parseDate(o1.get(fieldName));
                Date val2 = DateUtils.parseDate(o2.get(fieldName));
                result = val1.compareTo(val2);
            } else if (type == 3) {
                String state1Val = o1.get(fieldName);
                String state2Val = o2.get(fieldName);
                Status state1 = Status.valueOf(Integer.parseInt(state1Val));
                Status state2 = Status.valueOf(Integer.parseInt(state2Val));
                // Statuses are ordered by their description text, not by their numeric code.
                result = state1.getDescription().compareTo(state2.getDescription());
            } else {
                result = compareItems(o1.get(fieldName), o2.get(fieldName));
            }
            // Descending order is produced by negating the ascending result.
            return isAsc ? result : -result;
        }

        /**
         * In ascending order a null value sorts before any non-null one, and two nulls count as
         * equal.
         */
        private int compareItems(Comparable val1, Comparable val2) {
            int result;
            if (val1 == null) {
                if (val2 == null) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                if (val2 == null) {
                    result = 1;
                } else {
                    result = val1.compareTo(val2);
                }
            }
            return result;
        }
    }
}
