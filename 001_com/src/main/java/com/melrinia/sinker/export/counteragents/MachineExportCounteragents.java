package com.melrinia.sinker.export.counteragents;

import com.melrinia.ibank.export.machine.counteragents.CounteragentsExportColumns;
import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Collections;
import java.util.Map;

/**
 * Machine export of the recipients reference book (GET_TOPIC_LIST with the page's parameters):
 * the recipient fields by their ids, in RecipientsRefField order.
 */
public class MachineExportCounteragents extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        return Collections.singletonMap("GET_TOPIC_LIST", "Контрагенты");
    }

    @Override
    protected Map<String, String> getColumnTitles() {
        return CounteragentsExportColumns.getColumnTitles();
    }

    @Override
    protected boolean isOnlyTitledColumns() {
        return true;
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте контрагентов";
    }
}
