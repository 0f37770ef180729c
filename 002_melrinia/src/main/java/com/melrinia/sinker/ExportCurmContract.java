/*
 * Builds a bank-control statement for one contract or loan agreement and exports it as a gzipped
 * report file. invoke reads the contract id and kind from the request, picks the Jasper report by
 * kind, and fills it with a map built by createCurmContractData. That method scans the stored
 * contract list from the DAO, copies the matching contract's fields into typed values, and hands
 * nested lists to ParseListHelper subclasses. Top-level, resident-info and nested date fields all
 * go through toDate, so they share the one dd.MM.yyyy formatter held by the handler instance.
 */
package com.melrinia.sinker;

import __.ElementArray;
import __.Element;
import __.ElementNull;
import __.ElementObject;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class ExportCurmContract implements RequestHandler {

    /**
     * Shared by every helper below: they are inner classes that call the outer toDate, so all date
     * parsing for a request goes through this one instance.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public Response invoke(Request request) throws Exception {
        // The DAO arrives in the request parameters under the $client_dao key rather than being
        // held by the handler; both the report filler and the data builder use it.
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");

        RequestData data = OfflineUtils.parseObject(request.param.getProperty("requestData"), RequestData.class);
        // Both fields are boxed, so a request that omits them parses to null; each is checked and
        // reported by name before any data is loaded.
        if (data.contractId == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "contractId"));
        }
        if (data.isContract == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "isContract"));
        }
        ExporterType type = ExporterType.valueOf(request.param.getProperty("exportType"));

        // isContract picks both the report and the Russian file name: true gives jr_curm_contract
        // and the wording for a contract, false gives jr_curm_loan_agreement and the wording for a
        // loan agreement.
        String jasperName = "jr_" + (data.isContract ? "curm_contract" : "curm_loan_agreement");
        String templateName = "contract_report";
        String fileName = "Ведомость банковского контроля по " + (data.isContract ? "контракту" : "кредитному договору");


        Map params = new HashMap();
        // The report receives the whole contract map under the single user-data parameter.
        params.put("user-data", createCurmContractData(dao, data.contractId));
        JasperPrint jasperPrint = new JasperPrintFiller(dao, templateName, type).fillJasperPrint(jasperName, params);
        // Checked on the filled print before export, then passed to the response together with the
        // file path.
        boolean landscapePagesExist = ExportUtils.isLandscape(jasperPrint);
        String filePath = ExportUtils.exportToGzipFile(type, jasperPrint, fileName);

        return new Response(request.uid, ExportDocumentUtils.makeExportResponse(type, filePath, fileName, landscapePagesExist), "object");
    }

    @Override
    public boolean isReadOnly() {
        // True here: the handler only loads data and writes an export file.
        return true;
    }

    // собирает поля контракта с заданным id для отчета
    @SuppressWarnings("unchecked")
    private Map<String, Object> createCurmContractData(IVelnovioDao dao, Long contractId) throws Exception {
        Map resultMap = new HashMap();
        // Loads one CurmContractInfo record whose data string holds an array of every stored
        // contract, not just the requested one.
        CurmContractInfo curmContractInfo = dao.load(CurmContractInfo.class);
        ElementArray entries = OfflineUtils.parseObject(curmContractInfo.data, ElementArray.class);
        // One helper per nested list is built up front; the plain ParseListHelper stores every
        // field of the requisites list as a string.
        ParseListHelper requisitesHelper = new ParseListHelper();
        ParseListHelper registrationsHelper = new ReportRegistrationsParseHelper();
        ParseListHelper changesHelper = new ReportChangesParseHelper();
        ParseListHelper trancheHelper = new LoanTrancheParseHelper();
        ParseListHelper repaymentHelper = new RepaymentParseHelper();
        ParseListHelper creditorsHelper = new LoanCreditorsParseHelper();
        for (Element ce : entries) {
            ElementObject contract = ce.getAsObject();
            // Only entries whose id equals contractId are copied; if none match, the result is an
            // empty map, and if several match, later entries overwrite earlier keys.
            if (contractId.equals(contract.get("id").getAsLong())) {
                for (Map.Entry entry : contract.members.entrySet()) {
                    String k = (String) entry.getKey();
                    Element v = (Element) entry.getValue();
                    // Each key keeps its name in the result, except the three credit-loan lists,
                    // which are renamed to trancheInfo, curmContractRepayment and
                    // curmContractCreditors for the report.
                    switch (k) {
                        case "id":
                        case "branchId": {
                            resultMap.put(k, v.getAsLong());
                            break;
                        }
                        case "contractAmount":
                        case "contractAmountForeign":
                        case "contractAmountCurReceipt":
                        case "rate":                     //процентная ставка
                        case "rateExtra":
                        case "contractDebtAmount":    //сумма основного долга
                        case "contractGuaranteeAmount": {
                            // Amount and rate fields keep the element's object form instead of a
                            // string; a JSON null becomes a Java null.
                            resultMap.put(k, v instanceof ElementNull ? null : v.getAsObject());
                            break;
                        }
                        case "uncDate":
                        case "contractDate":
                        case "contractEndDate":        //дата окончания
                        case "transferDocDate": {
                            // Dates become java.util.Date through toDate, which also maps a JSON
                            // null to null.
                            resultMap.put(k, toDate(v));
                            break;
                        }
                        case "isLoanPaymentByContract":
                        case "isLoanPaymentByEstimate":
                        case "isInvestment":
                        case "isSpecialConditions": {
                            resultMap.put(k, v.getAsBoolean());
                            break;
                        }
                        case "residentInfo":
                        case "nextResidentInfo": {
                            // Resident blocks become nested maps in which ogrnDate is a Date and
                            // every other field a string.
                            resultMap.put(k, parseResidentInfo(v.getAsObject()));
                            break;
                        }
                        case "contractReportRegistrations": { //контрактная отчетность
                            resultMap.put(k, registrationsHelper.getParseData(v));
                            break;
                        }
                        case "contractReportChanges": { //список изменений
                            resultMap.put(k, changesHelper.getParseData(v));
                            break;
                        }
                        case "nonResidentRequisites": {//реквизиты нерезидента
                            resultMap.put(k, requisitesHelper.getParseData(v));
                            break;
                        }
                        case "curmCreditLoanTranches": {
                            resultMap.put("trancheInfo", trancheHelper.getParseData(v));
                            break;
                        }
                        case "curmCreditLoanRepayments": {
                            resultMap.put("curmContractRepayment", repaymentHelper.getParseData(v));
                            break;
                        }
                        case "curmCreditLoanCreditors": {
                            resultMap.put("curmContractCreditors", creditorsHelper.getParseData(v));
                            break;
                        }
                        default: {
                            // Any key not named above, including fields added to the stored data
                            // later, passes through as a string, so the report still receives it.
                            resultMap.put(k, v instanceof ElementNull ? null : v.getAsString());
                            break;
                        }
                    }

                }
            }
        }
        return resultMap;
    }

    /**
     * Returns null for a JSON null; otherwise parses the string with the shared pattern.
     */
    private Date toDate(Element v) {
        if (v instanceof ElementNull) return null;
        try {
            // SimpleDateFormat is lenient by default, so a day or month out of range rolls over
            // into the next month or year instead of failing, and text after the date is ignored.
            return sdf.parse(v.getAsString());
        } catch (ParseException e) {
            // A string that does not match the pattern aborts the whole export with this message;
            // the original ParseException is not attached.
            throw new RuntimeException("Ошибка преобразования даты");
        }
    }

    /**
     * Copies each member of a resident-info object; ogrnDate is the only key converted to a Date.
     */
    private Map<String, Object> parseResidentInfo(ElementObject info) {
        Map resultMap = new HashMap();
        for (Map.Entry entry : info.members.entrySet()) {
            String k = (String) entry.getKey();
            Element v = (Element) entry.getValue();
            switch (k) {
                case "ogrnDate": {
                    resultMap.put(k, toDate(v));
                    break;
                }
                default: {
                    resultMap.put(k, v instanceof ElementNull ? null : v.getAsString());
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * Base for the nested-list parsers: getParseData walks an array of objects and calls the
     * overridable parse(key, value, item) for each field, so a subclass only adds cases for keys
     * that need a non-string type. Being an inner class lets subclasses reach toDate.
     */
    class ParseListHelper {
        private ParseListHelper() {
        }

        /**
         * This is the fallback for keys a subclass does not handle. It stores the string form, and
         * null stays null.
         */
        protected void parse(String key, Element v, Map<String, Object> item) {
            item.put(key, v instanceof ElementNull ? null : v.getAsString());
        }

        /**
         * Returns one map per array element, in array order; every element must be an object.
         */
        List<Map<String, Object>> getParseData(Element elements) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Element o : elements.getAsArray()) {
                ElementObject report = o.getAsObject();
                result.add(parse(report));
            }
            return result;
        }

        private Map<String, Object> parse(ElementObject report) {
            Map<String, Object> item = new HashMap<>();
            // recordId is read as an int before the other fields are copied.
            item.put("recordId", report.get("recordId").getAsInt());
            for (Map.Entry entry : report.members.entrySet()) {
                String k = (String) entry.getKey();
                Element v = (Element) entry.getValue();
                // Dispatches through the subclass override, which falls back to the base string
                // copy for keys it does not list.
                parse(k, v, item);
            }
            return item;
        }

    }

    /**
     * Repayment rows: both amounts keep their object form and both dates become Date values.
     */
    class RepaymentParseHelper extends ParseListHelper {
        private RepaymentParseHelper() {
            super();
        }

        @Override
        public void parse(String key, Element v, Map<String, Object> item) {
            switch (key) {
                case "amountDebt":
                case "amountInterest": {
                    item.put(key, (v.getAsObject()));
                    break;
                }
                case "dateDebt": {
                    item.put(key, toDate(v));
                    break;
                }
                case "dateInterest": {
                    item.put(key, toDate(v));
                    break;
                }
                default: {
                    super.parse(key, v, item);
                }
            }
        }
    }

    /**
     * Tranche rows: amount keeps its object form and expectedDate becomes a Date.
     */
    class LoanTrancheParseHelper extends ParseListHelper {
        private LoanTrancheParseHelper() {
            super();
        }

        @Override
        public void parse(String key, Element v, Map<String, Object> item) {
            switch (key) {
                case "amount": { //сумма
                    item.put(key, (v.getAsObject()));
                    break;
                }
                case "expectedDate": {
                    item.put(key, toDate(v));
                    break;
                }
                default: {
                    super.parse(key, v, item);
                }
            }
        }
    }

    /**
     * Creditor rows: amount and participationShare keep their object form; no field is parsed as a
     * date.
     */
    class LoanCreditorsParseHelper extends ParseListHelper {
        private LoanCreditorsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, Element v, Map<String, Object> item) {
            switch (key) {
                case "amount": { //сумма
                    item.put(key, (v.getAsObject()));
                    break;
                }
                case "participationShare": {
                    item.put(key, (v.getAsObject()));
                    break;
                }
                default: {
                    super.parse(key, v, item);
                }
            }
        }
    }

    /**
     * Report registration rows: registrationDate and cancelDate become Date values, every other
     * field a string.
     */
    class ReportRegistrationsParseHelper extends ParseListHelper {
        private ReportRegistrationsParseHelper() {
            super();
        }

        @Override
        public void parse(String key, Element v, Map<String, Object> item) {
            switch (key) {
                case "registrationDate": {
                    item.put(key, toDate(v));
                    break;
                }
                case "cancelDate": {
                    item.put(key, toDate(v));
                    break;
                }
                default: {
                    super.parse(key, v, item);
                }
            }
        }
    }

    /**
     * Change rows: docDate and changeDate become Date values, every other field a string.
     */
    class ReportChangesParseHelper extends ParseListHelper {
        private ReportChangesParseHelper() {
            super();
        }

        @Override
        public void parse(String key, Element v, Map<String, Object> item) {
            switch (key) {
                case "docDate": {
                    item.put(key, toDate(v));
                    break;
                }
                case "changeDate": {
                    item.put(key, toDate(v));
                    break;
                }
                default: {
                    super.parse(key, v, item);
                }
            }
        }
    }

    /**
     * Filled by OfflineUtils.parseObject from the requestData parameter; both fields may come back
     * null and are checked in invoke.
     */
    public static class RequestData {
        public Long contractId;
        public Boolean isContract;

        protected RequestData() {
        }
    }
}
