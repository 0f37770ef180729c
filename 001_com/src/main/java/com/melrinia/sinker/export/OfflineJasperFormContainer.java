/*
 * Resolves the jasper form for a form id, using the jasper docs map that ExportHelper provides.
 * Listed types get their section and form through ExportUtils.getJasperInfo, plus a resolver for
 * related forms. Unlisted types, and every type when the map is null, get a section and form
 * derived from the id itself.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.util.AbstractJasperFormContainer;
import com.melrinia.ibank.print.util.JasperDocumentInfo;
import com.melrinia.ibank.print.util.JasperFormInfo;
import com.melrinia.sinker.SinkerException;

import java.util.Locale;
import java.util.Map;

/**
 * Print forms of the offline client: document types are looked up in the resource
 * ref/jasper_docs (ENTITY, FORM, RECALL-FORM, custom print forms first, as
 * ExportUtils.getJasperInfo does); a type not listed there (reports) uses the type without "doc/"
 * as section and "jr_" + it as form. The related form of a recall is the RECALL-FORM of the
 * recalled document type, in the recall's section.
 */
public class OfflineJasperFormContainer extends AbstractJasperFormContainer {

    @Override
    public JasperFormInfo getJasperFormInfo(String formId, Locale locale) {
        Map jasperDocs;
        try {
            jasperDocs = ExportHelper.getJasperDocs();
        } catch (SinkerException e) {
            // getJasperFormInfo cannot throw the checked SinkerException. A failure to read the
            // docs therefore becomes an unchecked exception that carries the same message.
            throw new RuntimeException(e.getMessage(), e);
        }
        if (jasperDocs == null || !jasperDocs.containsKey(formId)) {
            // For "doc/payment_report" the section is "payment_report" and the form is
            // "jr_payment_report". An id without the prefix is used whole.
            String section = formId.startsWith("doc/") ? formId.substring(4) : formId;
            return new JasperFormInfo(section, "jr_" + section);
        }
        JasperDocumentInfo info = ExportUtils.getJasperInfo(formId, jasperDocs);
        // The lambda captures jasperDocs and info, so each later related-form lookup uses the docs
        // that were read in this call.
        return new JasperFormInfo(info.getEntityName(), info.getFormName(), recalledType -> {
            // A null or unlisted recalled type gives null, meaning there is no related form. So
            // does a type whose info has no recall form.
            if (recalledType == null || !jasperDocs.containsKey(recalledType)) {
                return null;
            }
            String recallForm = ExportUtils.getJasperInfo(recalledType, jasperDocs).getRecallFormName();
            return recallForm == null ? null : new JasperFormInfo(info.getEntityName(), recallForm);
        });
    }
}
