/*
 * Builds a bank-control statement for one currency contract or loan agreement and returns it as an
 * exported file. invoke validates the request, has createCurmContractData turn the stored contract
 * JSON into typed Java values, then fills a Jasper report with that map, stamp data from
 * getStampInfo and a regime flag, and gzips the result into an export response. The inner helpers
 * share one pattern: ParseListHelper walks a JSON array of objects and calls an overridable
 * per-key parse, and each subclass types the keys it knows. All date parsing goes through the
 * handler's two SimpleDateFormat fields, which the non-static inner helpers reach directly.
 */
package com.melrinia.sinker;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Данный обработчик выполняет 2 действия: экспортирует нужную версию контракта/кредитного договора в ведомость
 * банковскоко контроле и возвращает эту ведомость на клиент. Действия выполняются последовательно.
 * <p/>
 * Входные параметры:
 * requestData (Обязательный): {
 *     "isContract":    // true = Контракт | false = Кредитный/кредитно-обеспеченный договор
 *     "contractId":    // идентификатор версии контракта/кредитного договор
 * }
 * exportType (Обязательный): тип файла в которой нужно экспортировать документ
 */
public class ExportCurmContract implements RequestHandler {
    /**
     * Date-only pattern (day.month.four-digit year) used by toDate, which every top-level date
     * key, resident block and list helper shares.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Pattern with hours and minutes, used only for signTs; a date-only string fails against it.
     */
    private final SimpleDateFormat timestampSdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Passed as the second argument to getKeyInfo when getStampInfo looks up the signing key.
     */
    private static final int BANK_EMPLOYER = 2;

    /**
     * Target of the requestData deserialization; both fields are boxed so a field missing from the
     * JSON stays null and invoke can reject it.
     */
    public static class RequestData {
        public Long contractId;
        public Boolean isContract;

        protected RequestData() {
        }
    }

    @Override
    public Response invoke(Request request) throws Exception {
        // Client DAO from the request parameters; it serves the client property, the contract load
        // and the report filling.
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
        RequestData data;

        // Parses requestData and checks contractId in one expression, so a missing id raises
        // SinkerException code 4 before any contract is loaded.
        if ((data = OfflineUtils.parseObject(request.param.getProperty("requestData"), RequestData.class)).contractId == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "contractId"));
        }

        // isContract must be checked too, because it is unboxed later when choosing the template
        // name and when splitting repatriation rows.
        if (data.isContract == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "isContract"));
        }

        // An exportType that names no ExporterType constant makes valueOf throw
        // IllegalArgumentException.
        ExporterType exporterType = ExporterType.valueOf(request.param.getProperty("exportType"));
        // true gives "jr_curm_contract" and false gives "jr_curm_loan_agreement"; the same name
        // selects the template and names the exported file.
        String fileName = "jr_" + (data.isContract ? "curm_contract" : "curm_loan_agreement");
        String reportProperty = "contract_report";

        // Raw map because the report receives mixed values: two nested maps under "user-data" and
        // "bank-data" plus the IS_6062U boolean.
        Map body = new HashMap();
        Map<String, Object> bodyData = createCurmContractData(dao, data);
        body.put("user-data", bodyData);
        // getStampInfo reads keyId, sign, signTs and id from bodyData, so the contract map has to
        // be built first.
        body.put("bank-data", getStampInfo(new ExportService(dao, (IVelnovioDao) request.param.get("$ibank_dao"), null), bodyData));
        // True when actualityDate is absent or falls on or after Util.START_DATE_6062U_2; false
        // only when it is strictly earlier. An actualityDate equal to that start date gives
        // before() false, so the flag is true.
        body.put("IS_6062U", bodyData.get("actualityDate") == null || !((Date) bodyData.get("actualityDate")).before(Util.START_DATE_6062U_2));

        JasperPrintFiller jasperPrintFiller = new JasperPrintFiller(dao, reportProperty);
        JasperPrint jasperPrint = jasperPrintFiller.fillJasperPrint(fileName, body);
        // Orientation is read from the filled print before export and passed on so the client can
        // lay out the returned document.
        boolean isLandscape = ExportUtils.isLandscape(jasperPrint);
        String source = ExportUtils.exportToGzipFile(exporterType, jasperPrint, fileName);
        // The displayed report name comes from unc and the last calculation date, both taken from
        // the converted contract map.
        com.melrinia.sinker.services.impl.export.model.ExportResponse response = ExportDocumentUtils.makeExportResponse(exporterType, source, getReportName(bodyData), isLandscape);

        return new Response(request.uid, response, "object");
    }

    @Override
    public boolean isReadOnly() {
        // Reports that this handler does not change stored data; invoke only loads and exports.
        return true;
    }

    /**
     * Converts each top-level key of the stored contract JSON into the value type the report
     * expects, renaming some keys. The helpers are created per call, and nested lists are
     * delegated to them.
     */
    private Map<String, Object> createCurmContractData(IVelnovioDao dao,
                                                       RequestData data) throws Exception {
        Map<String, Object> result = new HashMap<>();
        ParseListHelper reportRegistrationsHelper = new ReportRegistrationsParseHelper();
        ParseListHelper reportChangesHelper = new ReportChangesParseHelper();
        ParseListHelper loanTrancheHelper = new LoanTrancheParseHelper();
        ParseListHelper repaymentHelper = new RepaymentParseHelper();
        ParseListHelper loanCreditorsHelper = new LoanCreditorsParseHelper();
        ParseListHelper repatriationInfoHelper = new RepatriationInfoParseHelper();
        ParseListHelper confirmingDocsHelper = new ConfirmingDocsParseHelper();
        ParseListHelper paymentsHelper = new PaymentsParseHelper();
        ParseListHelper calculationInfoHelper = new CalculationInfoParseHelper();
        ParseListHelper mainDebitHelper = new MainDebitParseHelper();
        ParseListHelper nonResidentRequisitesHelper = new NonResidentRequisitesParseHelper();

        //Если режим показа не "full", платежи, документы, репатриация и расчеты в ведомость не выгружаются.
        final boolean hideDetails = !"full".equals(dao.getClientProperty("documents.cur_monitoring.contracts.show_mode"));

        // The contract is loaded by its id as a string; the returned data field holds JSON text
        // that is parsed into a JsonObject.
        JsonObject contractJson = OfflineUtils.parseObject(dao.loadCurmContract(String.valueOf(data.contractId)).data, JsonObject.class);
        JsonElement value;

        // Only keys present in the JSON reach the result map, so a key the JSON lacks is simply
        // absent and the report reads it as null.
        for (Map.Entry<String, JsonElement> entry : contractJson.entrySet()) {
            String key = entry.getKey();
            value = entry.getValue();
            switch (key) {
                case "id":
                case "branchId":
                case "keyId":
                    // Identifiers become Long; getStampInfo casts keyId to Long, so this key must
                    // keep that type.
                    result.put(key, value instanceof JsonNull ? null : value.getAsLong());
                    break;
                case "uncDate":
                case "contractDate":
                case "contractEndDate":
                case "transferDocDate":
                case "actualityDate":
                    // Date keys use the date-only pattern; a string in another shape aborts the
                    // whole export with a RuntimeException from toDate.
                    result.put(key, toDate(value));
                    break;
                case "signTs":
                    // getStampInfo later casts signTs to Date, which this conversion guarantees
                    // whenever it is not null.
                    result.put(key, toTimestamp(value));
                    break;
                case "contractAmount":
                case "contractAmountForeign":
                case "contractAmountCurReceipt":
                case "contractDebtAmount":
                case "contractGuaranteeAmount":
                    // Amounts are kept as BigDecimal so the report prints the exact values from
                    // the JSON.
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                case "residentInfo":
                case "nextResidentInfo":
                    // Expects a JSON object or JSON null here; each resident block is converted by
                    // parseResidentInfo.
                    result.put(key, value instanceof JsonNull ? null : parseResidentInfo(value.getAsJsonObject()));
                    break;
                case "isSpecialConditions":
                    // Boolean flags lose their "is" prefix in the result, for example
                    // "isInvestment" becomes "investment".
                    result.put("specialConditions", value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                case "isLoanPaymentByContract":
                    result.put("loanPaymentByContract", value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                case "isLoanPaymentByEstimate":
                    result.put("loanPaymentByEstimate", value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                case "isInvestment":
                    result.put("investment", value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                case "contractReportRegistrations":
                    // List keys go through getParseData, which turns JSON null into an empty list
                    // rather than null.
                    result.put(key, reportRegistrationsHelper.getParseData(value));
                    break;
                case "contractReportChanges":
                    result.put(key, reportChangesHelper.getParseData(value));
                    break;
                case "nonResidentRequisites":
                    result.put(key, nonResidentRequisitesHelper.getParseData(value));
                    break;
                case "curmCreditLoanTranches":
                    // The three loan lists are stored under report-side names: trancheInfo,
                    // curmContractRepayment and curmContractCreditors.
                    result.put("trancheInfo", loanTrancheHelper.getParseData(value));
                    break;
                case "curmCreditLoanRepayments":
                    result.put("curmContractRepayment", repaymentHelper.getParseData(value));
                    break;
                case "curmCreditLoanCreditors":
                    result.put("curmContractCreditors", loanCreditorsHelper.getParseData(value));
                    break;
                case "payments":
                    // When hideDetails is set, this key and the other detail keys below are left
                    // out of the map entirely, not stored as null.
                    if (!hideDetails) {
                        result.put("paymentDetails", paymentsHelper.getParseData(value));
                    }
                    break;
                case "confirmingDocs":
                    if (!hideDetails) {
                        List<Map<String, Object>> parseData = confirmingDocsHelper.getParseData(value);

                        // A document goes to confirmingDocsReference only when isReference is
                        // Boolean true; false, null or a missing flag put it in confirmingDocs, so
                        // each document lands in exactly one of the two lists.
                        result.put(key, parseData.stream().filter(doc -> {
                            if (doc.get("isReference") instanceof Boolean && (Boolean) doc.get("isReference"))
                                return false;

                            return true;
                        }).collect(Collectors.toList()));

                        result.put("confirmingDocsReference", parseData.stream().filter(doc -> {
                            if (doc.get("isReference") instanceof Boolean && (Boolean) doc.get("isReference"))
                                return true;

                            return false;
                        }).collect(Collectors.toList()));
                    }
                    break;
                case "repatriationInfo":
                    if (!hideDetails) {
                        List<Map<String, Object>> parseData = repatriationInfoHelper.getParseData(value);

                        // Rows are kept by infoType string. A contract keeps types "1" (export)
                        // and "2" (import), and a loan agreement keeps "3" and "4". A row with any
                        // other type is dropped.
                        if (data.isContract) {
                            result.put("repatriationExportInfo", parseData.stream().filter(item -> "1".equals(item.get("infoType"))).collect(Collectors.toList()));
                            result.put("repatriationImportInfo", parseData.stream().filter(item -> "2".equals(item.get("infoType"))).collect(Collectors.toList()));
                        } else {
                            result.put("repatriationDebtInfo", parseData.stream().filter(item -> "3".equals(item.get("infoType"))).collect(Collectors.toList()));
                            result.put("repatriationPercentInfo", parseData.stream().filter(item -> "4".equals(item.get("infoType"))).collect(Collectors.toList()));
                        }
                    }
                    break;
                case "calculationInfo":
                    if (!hideDetails) {
                        // getReportName takes the last row's calculationDate from calculationInfo
                        // for contracts or from mainDebit for loan agreements. When these keys are
                        // hidden, the report name carries no date.
                        result.put(key, calculationInfoHelper.getParseData(value));
                    }
                    break;
                case "mainDebit":
                    if (!hideDetails) {
                        result.put(key, mainDebitHelper.getParseData(value));
                    }
                    break;
                case "attachments":
                    // Attachments never reach the report.
                    break;
                default:
                    // Any other key is stored with getAsString; a JSON object value here would
                    // make Gson throw instead.
                    result.put(key, value instanceof JsonNull ? null : value.getAsString());
            }
        }

        return result;
    }

    /**
     * JSON null gives null. An unparsable string raises a RuntimeException without the
     * ParseException as its cause. The format is lenient by default, so an out-of-range day rolls
     * over into the next month instead of failing.
     */
    private Date toDate(JsonElement value) {
        if (value instanceof JsonNull)
            return null;

        try {
            return sdf.parse(value.getAsString());
        } catch (ParseException e) {
            throw new RuntimeException("Ошибка преобразования даты");
        }
    }

    /**
     * Same contract as toDate but with the minute-precision pattern; seconds in the parsed Date
     * are always zero.
     */
    private Date toTimestamp(JsonElement value) {
        if (value instanceof JsonNull)
            return null;

        try {
            return timestampSdf.parse(value.getAsString());
        } catch (ParseException e) {
            throw new RuntimeException("Ошибка преобразования локальной временной метки");
        }
    }

    /**
     * Converts one resident block: ogrnDate becomes a Date, isIndividual is renamed to individual
     * as a Boolean, and every other key becomes a string.
     */
    private Map<String, Object> parseResidentInfo(JsonObject residentInfo) {
        Map<String, Object> result = new HashMap<>();
        JsonElement value;

        for (Map.Entry<String, JsonElement> entry : residentInfo.entrySet()) {
            String key = entry.getKey();
            value = entry.getValue();
            switch (key) {
                case "ogrnDate":
                    result.put(key, toDate(value));
                    break;
                case "isIndividual":
                    result.put("individual", value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                default:
                    result.put(key, value instanceof JsonNull ? null : value.getAsString());
            }
        }

        return result;
    }

    private Map<String, Object> getStampInfo(ExportService exportService, Map<String, Object> data) {
        Map<String, Object> stampInfo = new HashMap<>();
        Long keyId = (Long) data.get("keyId");

        // Stamp data is produced only when sign, signTs and keyId are all present and the print
        // settings enable service info. Because of the && order, print settings are loaded only
        // after the contract fields pass.
        if (data.get("sign") != null && data.get("signTs") != null && keyId != null && exportService.loadPrintSettings().isServiceInfo()) {
            stampInfo.put("SIGN_TS", TimeFormater.format((Date) data.get("signTs")));
            stampInfo.put("KEY_ID", keyId);
            stampInfo.put("OPERID", data.get("id"));
            // Fixed values written whenever the stamp is shown.
            stampInfo.put("CHECK_SIGNS_RES", "true");
            stampInfo.put("OPER_TYPE", "1");

            // Key details are optional: if getKeyInfo returns null, the owner and validity entries
            // are absent but INFO stays true.
            KeyInfo keyInfo = exportService.getKeyInfo(keyId, BANK_EMPLOYER);
            if (keyInfo != null) {
                stampInfo.put("OWNER_KEY_INF", keyInfo.getOwnerFio());
                stampInfo.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
                stampInfo.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
            }

            // CURRENT_TIME is the moment of export, not a value from the contract.
            stampInfo.put("CURRENT_TIME", TimeFormater.format(new Date()));
            stampInfo.put("INFO", true);
        } else {
            // With INFO false, no other stamp entries are written.
            stampInfo.put("INFO", false);
        }

        return stampInfo;
    }

    /**
     * With a unc, the name is that number with slashes replaced by underscores ("A/B" becomes
     * "A_B"). The last calculation date, if any, is appended in day_month_two-digit-year form.
     * Without a unc, a generic title chosen by type is returned.
     */
    private String getReportName(Map<String, Object> data) {
        if (data.get("unc") != null) {
            Date calculationDate = null;
            List<Map<String, Object>> mainCalculationInfoList;
            String mainCalculationInfoKey = null;

            // Any type other than these two leaves the key null; HashMap.get(null) then finds
            // nothing, so no date is appended.
            if ("CONTRACT".equals(data.get("type"))) {
                mainCalculationInfoKey = "calculationInfo";
            } else if ("LOAN_AGREEMENT".equals(data.get("type"))) {
                mainCalculationInfoKey = "mainDebit";
            }

            if (data.get(mainCalculationInfoKey) != null && !(mainCalculationInfoList = (List<Map<String, Object>>) data.get(mainCalculationInfoKey)).isEmpty()) {
                // The last element in JSON array order is treated as the current state; the list
                // is not sorted here.
                calculationDate = (Date) mainCalculationInfoList.get(mainCalculationInfoList.size() - 1).get("calculationDate");
            }

            final String uncFileName = data.get("unc").toString().replaceAll("/", "_");

            if (calculationDate != null) {
                String mainCalculationInfoDateText = new SimpleDateFormat("dd_MM_yy").format(calculationDate);
                return uncFileName + " по состоянию на " + mainCalculationInfoDateText;
            }

            return uncFileName;
        }

        // Any type other than "CONTRACT", including null, gets the loan-agreement wording.
        return "Ведомость банковского контроля по " + ("CONTRACT".equals(data.get("type")) ? "контракту" : "кредитному договору");
    }

    /**
     * Base list converter. It is non-static so subclasses can call the outer toDate, and each
     * subclass overrides only the three-argument parse.
     */
    class ParseListHelper {
        private ParseListHelper() {
        }

        protected void parse(String key, JsonElement value, Map<String, Object> result) {
            // Default conversion used by subclasses for keys they do not type: JSON null gives
            // null, anything else a string.
            result.put(key, value instanceof JsonNull ? null : value.getAsString());
        }

        /**
         * JSON null yields an immutable empty list. Otherwise every array element must be a JSON
         * object, or getAsJsonObject throws.
         */
        List<Map<String, Object>> getParseData(JsonElement value) {
            if (value instanceof JsonNull) {
                return Collections.emptyList();
            }

            List<Map<String, Object>> reportRegs = new ArrayList<>();

            for (JsonElement reportReg : value.getAsJsonArray()) {
                reportRegs.add(parse(reportReg.getAsJsonObject()));
            }

            return reportRegs;
        }

        /**
         * Per-object loop that calls the overridable parse for each entry, so a subclass only
         * decides the type of each key.
         */
        private Map<String, Object> parse(JsonObject jsonObject) {
            HashMap<String, Object> result = new HashMap<>();
            JsonElement value;

            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                value = entry.getValue();

                parse(key, value, result);
            }

            return result;
        }
    }

    /**
     * Registration rows: registrationDate and cancelDate become Dates, and the rest become
     * strings.
     */
    class ReportRegistrationsParseHelper extends ParseListHelper {
        private ReportRegistrationsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "registrationDate":
                case "cancelDate":
                    result.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Change rows: docDate and changeDate become Dates.
     */
    class ReportChangesParseHelper extends ParseListHelper {
        private ReportChangesParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "docDate":
                case "changeDate":
                    result.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Tranche rows, stored under trancheInfo: amount becomes BigDecimal and expectedDate becomes
     * Date.
     */
    class LoanTrancheParseHelper extends ParseListHelper {
        private LoanTrancheParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "amount":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                case "expectedDate":
                    result.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Repayment rows: debt and interest amounts become BigDecimal, and their dates become Date.
     */
    class RepaymentParseHelper extends ParseListHelper {
        private RepaymentParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "amountDebt":
                case "amountInterest":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                case "dateDebt":
                case "dateInterest":
                    result.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Creditor rows: amount and participationShare become BigDecimal.
     */
    class LoanCreditorsParseHelper extends ParseListHelper {
        private LoanCreditorsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "amount":
                case "participationShare":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Non-resident requisites: only affiliated is typed, as a Boolean.
     */
    class NonResidentRequisitesParseHelper extends ParseListHelper {
        private NonResidentRequisitesParseHelper() {
            super();
        }

        @Override
        protected void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "affiliated":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Repatriation rows; infoType stays a string, which the filters in createCurmContractData
     * compare against "1" to "4".
     */
    class RepatriationInfoParseHelper extends ParseListHelper {
        private RepatriationInfoParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "expectedAmount":
                case "receivedAmount":
                case "excessAmount":
                case "otherAmount":
                case "missingAmount":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                case "infoDate":
                case "reportDate":
                    result.put(key, toDate(value));
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * isReference is kept under its own name as a Boolean; the instanceof Boolean check in the
     * split relies on that.
     */
    class ConfirmingDocsParseHelper extends ParseListHelper {
        private ConfirmingDocsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "docDate":
                case "expectedDate":
                    result.put(key, toDate(value));
                    break;
                case "amountDoc":
                case "amountDocSupply":
                case "amountCntr":
                case "amountCntrSupply":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                case "isReference":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBoolean());
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Payment rows, stored under paymentDetails: operDate becomes Date and both amounts become
     * BigDecimal.
     */
    class PaymentsParseHelper extends ParseListHelper {
        private PaymentsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "operDate":
                    result.put(key, toDate(value));
                    break;
                case "amountPmnt":
                case "amountCntr":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                default:
                    super.parse(key, value, result);
            }
        }
    }

    /**
     * Calculation rows for contracts. calculationDate must be a Date because getReportName casts
     * it. Untyped keys are written directly as strings, matching the base default.
     */
    class CalculationInfoParseHelper extends ParseListHelper {
        private CalculationInfoParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "calculationDate":
                    result.put(key, toDate(value));
                    break;
                case "pmntCredited":
                case "pmntDebited":
                case "docNonresidentPlus":
                case "docResidentPlus":
                case "docNonresidentMinus":
                case "docResidentMinus":
                case "balance":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                default:
                    result.put(key, value instanceof JsonNull ? null : value.getAsString());
            }
        }
    }

    /**
     * Main-debt rows for loan agreements. Their calculationDate feeds getReportName the same way
     * as for calculation rows.
     */
    class MainDebitParseHelper extends ParseListHelper {
        private MainDebitParseHelper() {
            super();
        }

        @Override
        public void parse(String key, JsonElement value, Map<String, Object> result) {
            switch (key) {
                case "calculationDate":
                    result.put(key, toDate(value));
                    break;
                case "debtReceived":
                case "debtRepayment":
                case "otherReasonMinus":
                case "otherReasonPlus":
                case "debtBalance":
                    result.put(key, value instanceof JsonNull ? null : value.getAsBigDecimal());
                    break;
                default:
                    result.put(key, value instanceof JsonNull ? null : value.getAsString());
            }
        }
    }
}
