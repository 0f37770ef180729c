/*
 * Typed, named-value content that can be printed; its type string doubles as the form id and
 * selects the report form.
 */
package com.melrinia.ibank.print.document.data;

import com.melrinia.ibank.print.IPrintElement;
import com.melrinia.ibank.print.PrintResourcesInfo;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;
import com.melrinia.ibank.print.util.JasperFormInfo;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface InfExportContent extends IPrintElement {

    String getType();

    Set<String> keySet();

    <TypedValue> TypedValue get(String name);

    InfExportContentList getList(String name);

    String getValueByName(String paramName);

    Map<String, Object> toMap();

    @Override
    default String getFormId() {
        return getType();
    }

    @Override
    default PrintResourcesInfo getPrintFormInfo(IExportService exportService,  AbstractJasperFormContainer formContainer) {
        String type = getType();
        // Localized forms use the service's print locale and all others use RU_LOCALE; the chosen
        // locale is also passed into the returned PrintResourcesInfo.
        Locale locale = Util.isFormLocalized(type) ? exportService.getPrintLocale() : Util.RU_LOCALE;
        JasperFormInfo jasperFormInfo = formContainer.getJasperFormInfo(type, locale);
        // For the recall type, compared case-insensitively, the form is replaced by the related
        // form selected by the RECALL_DOC_TYPE value.
        if ("doc/recall".equalsIgnoreCase(type)) {
            jasperFormInfo = jasperFormInfo.getRelatedForm((String) get("RECALL_DOC_TYPE"));
        }
        return new PrintResourcesInfo(jasperFormInfo.getEntityName(), jasperFormInfo.getFormName(), locale);
    }
}
