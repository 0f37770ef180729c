/*
 * Fills the print values of a service connect or disconnect statement. It builds the title from
 * the statement and service types and copies the owner organization's department name. It joins up
 * to three phone numbers with a +7 prefix. It always reports that it applies.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Заполнитель информации по «Заявлению на подключение/отключение услуги»
 */
public class ServiceStatementContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument doc) {
        return true;
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) {
        // Заголовок заявления
        String statementType = doc.getValueByName("STATEMENT_TYPE");
        // Example: STATEMENT_TYPE "1" and SERVICE_TYPE "X" give "на подключение услуги «X»". Any
        // other statement type, null included, gives "отключение", and a null service type prints
        // as "null".
        String title = "на " + ("1".equals(statementType) ? "подключение" : "отключение") + " услуги «" + doc.getValueByName("SERVICE_TYPE") + "»";
        resultValues.put("TITLE", title);

        InfOrganization loadedDepartment = exportService.getOrganization(doc.getOwnerId());

        resultValues.put("DEPARTMENT_NAME", (String) loadedDepartment.getAttribute("DEPARTMENT_NAME"));

        List<String> phoneNumbersToPrint = new ArrayList<String>();
        // Reads PHONE_NUMBER_1 to PHONE_NUMBER_3 and skips nulls. With only the first and third
        // set to a and c, PHONE_NUMBERS becomes "+7a, +7c".
        for (int idx = 1; idx <= 3; idx++) {
            String phoneNumberParam = "PHONE_NUMBER_" + idx;
            String phoneNumber = (String) doc.get(phoneNumberParam);
            if (phoneNumber != null) {
                phoneNumbersToPrint.add("+7" + phoneNumber);
            }
        }
        resultValues.put("PHONE_NUMBERS", Util.join(phoneNumbersToPrint, ", "));
    }
}
