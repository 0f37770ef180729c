/*
 * Chooses which Jasper form prints one operation document row. On each `setLoadParameters` call it
 * builds a doc type string from the row fields, looks it up in the Jasper document table taken
 * from `ExportHelper` at construction, and stores the entity and form names in the inherited
 * `moduleName` and `formName`.
 */
package com.melrinia.sinker.print.operation_document;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.util.JasperDocumentInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.print.OfflinePrintFormLoader;
import com.melrinia.sinker.util.StringUtils;

import java.util.Map;

public class OperationDocumentOfflinePrintFormLoader extends OfflinePrintFormLoader<Map<String, String>> {

    private final boolean isExternal;
    /**
     * Raw map obtained once from the static `ExportHelper.getJasperDocs()` and reused for every
     * row printed by this loader.
     */
    private final Map jasperDocs;

    OperationDocumentOfflinePrintFormLoader(IVelnovioDao clientDao, ExportHelper exportHelper, boolean isExternal, ExporterType type)
            throws SinkerException {
        super(clientDao, type);
        this.isExternal = isExternal;
        this.jasperDocs = ExportHelper.getJasperDocs();
    }

    @Override
    protected void setLoadParameters(Map<String, String> fields) {
        JasperDocumentInfo jasperInfo = ExportUtils.getJasperInfo(getDocType(fields), jasperDocs);
        // These inherited fields are what the base loader reads to find the form, so they must be
        // set per row before loading.
        this.moduleName = jasperInfo.getEntityName();
        this.formName = jasperInfo.getFormName();
    }

    /**
     * A row with a non-empty ADI field on an internal account gives "doc/enclosure". Otherwise the
     * suffix comes from `ExtractOperationCode` for the row's OC and CUR values, and an ADI value
     * is ignored for external accounts.
     */
    private String getDocType(Map<String, String> fields) {
        String docType = "doc/";
        if (StringUtils.isNotEmpty(fields.get("ADI")) && !isExternal) {
            docType += "enclosure";
        } else {
            docType += ExtractOperationCode.getOperationCode(fields.get("OC"), fields.get("CUR")).getDocType();
        }
        return docType;
    }
}
