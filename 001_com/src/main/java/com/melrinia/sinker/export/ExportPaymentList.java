/*
 * Handles the payment list print request. invoke takes the client DAO, the export type and the
 * JSON filter data from the request. doExport then turns that data into one ExportListSupport call
 * over doc/payment documents with the payment_list section.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportData;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Print export of the payment orders list (EXPORT_PAYMENT_LIST, REST /export/paymentList), form
 * jr_payment_list. Handler requests give exportType and requestData (PaymentListExportData as JSON).
 */
public class ExportPaymentList implements RequestHandler {

    /**
     * Names of doc/payment fields to print, sent in this order; names the type does not define are
     * dropped by ExportListSupport.
     */
    private static final String[] FIELDS = {"DATE_DOC", "NUM_DOC", "AMOUNT", "PAYER_ACCOUNT", "RCPT_NAME", "RCPT_INN",
            "RCPT_ACCOUNT", "RCPT_BANK_NAME", "RCPT_BANK_BIC", "PAYMENT_DETAILS"};

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        // The DAO comes from the request under "$client_dao" rather than being opened here.
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        try {
            // Any failure in this block, including an unknown export type or unparsable JSON,
            // becomes SinkerException code 4 with the ExportError message and the original cause.
            ExporterType exporterType = ExporterType.valueOfName(param.getProperty("exportType"));
            PaymentListExportData data = OfflineUtils.parseObject(param.getProperty("requestData"), PaymentListExportData.class);
            return new Response(request.uid, doExport(clientDao, data, exporterType), "object");
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("ExportError"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        // The handler reports itself as read-only.
        return true;
    }

    public ExportResponse doExport(IVelnovioDao clientDao, PaymentListExportData data, ExporterType exporterType)
            throws Exception {
        // A null or empty title falls back to the fixed payment orders register title.
        String title = data.getTitle() == null || data.getTitle().isEmpty() ? "Реестр платежных поручений" : data.getTitle();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("FILTERED_BY_EXECUTE_DATE", data.isFilteredByExecuteDate());
        // Sort fields are flattened with toText, for example [date, amount] gives "date;amount".
        parameters.put("SORTED_FIELDS", ExportListSupport.toText(data.getSortedFields()));
        // Statuses, ids and dates are passed on untyped, and ExportListSupport turns each one into
        // text.
        return ExportListSupport.export(clientDao, exporterType, "doc/payment", FIELDS, data.getStatuses(),
                data.getDocIds(), data.getBeginDate(), data.getEndDate(), "payment_list", title, parameters);
    }
}
