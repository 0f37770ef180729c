/*
 * Exports a list of salary registry documents through ExportListSupport, either from a handler
 * request or directly through doExport. The handler path parses the exporter type and the filter
 * data from the request properties, then delegates. doExport works out the form section, adds the
 * hide-amount parameter and runs the list export.
 */
package com.melrinia.sinker.export.salary;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.ExportListSupport;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportData;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Print export of the salary project registries of one document type (EXPORT_SALARY_REGISTRY,
 * REST /export/salaryRegistry), form "jr_&lt;type&gt;_list"; amounts are hidden when the property
 * documents.salary_registry.hide_salary_amount says so. Handler requests give exportType and
 * requestData (SalaryRegistryExportData as JSON).
 */
public class ExportSalaryRegistry implements RequestHandler {

    /**
     * Field names passed to ExportListSupport for each listed document.
     */
    private static final String[] FIELDS = {"DATE_DOC", "NUM_DOC", "ACCOUNT", "CLIENT_NAME", "PERIOD_INTERVAL",
            "EMPLOYEES_QUANTITY", "TOTAL_SALARY"};

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        IVelnovioDao ibankDao = (IVelnovioDao) param.get("$ibank_dao");
        // Any failure here, including a SinkerException from doExport, is rethrown as a
        // SinkerException with code 4 and the generic export error message.
        try {
            ExporterType exporterType = ExporterType.valueOfName(param.getProperty("exportType"));
            SalaryRegistryExportData data = OfflineUtils.parseObject(param.getProperty("requestData"),
                    SalaryRegistryExportData.class);
            // No logger is passed on this path.
            return new Response(request.uid, doExport(clientDao, ibankDao, exporterType, data, null), "object");
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("ExportError"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public ExportResponse doExport(IVelnovioDao clientDao, IVelnovioDao iBankDao, ExporterType exporterType,
                                   SalaryRegistryExportData data, ServiceLogger logger) throws SinkerException {
        // docType must be non-null; a null type fails in startsWith before any export work is
        // done.
        String docType = data.getDocType();
        // The section is the type without its "doc/" prefix plus "_list": "doc/salary_registry"
        // gives "salary_registry_list".
        String section = (docType.startsWith("doc/") ? docType.substring(4) : docType) + "_list";
        Map<String, Object> parameters = new HashMap<>();
        // This is computed before the try block, so a failure here reaches the caller without the
        // registry-specific message.
        parameters.put("HIDE_SALARY_AMOUNT", new ExportService(clientDao, iBankDao, logger).getHideSalaryAmount(null));
        try {
            return ExportListSupport.export(clientDao, exporterType, docType, FIELDS, data.getStatuses(),
                    data.getDocIds(), data.getBeginDate(), data.getEndDate(), section,
                    "Реестр документов зарплатного проекта", parameters);
        } catch (Exception e) {
            // A SinkerException keeps its own code and message; everything else is wrapped with
            // code 4.
            if (e instanceof SinkerException) {
                throw (SinkerException) e;
            }
            throw new SinkerException(4, "Ошибка при экспорте реестра документов зарплатного проекта", e);
        }
    }
}
