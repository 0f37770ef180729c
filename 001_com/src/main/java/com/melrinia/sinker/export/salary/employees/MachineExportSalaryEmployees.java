/*
 * Supplies the machine export base class with a single employees reference-book report and its
 * error text.
 */
package com.melrinia.sinker.export.salary.employees;

import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Collections;
import java.util.Map;

/**
 * Machine export of the client's employees reference book (GET_CLIENT_EMPLOYEES).
 */
public class MachineExportSalaryEmployees extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        // One entry: the report code mapped to the name the exported entry gets.
        return Collections.singletonMap("GET_CLIENT_EMPLOYEES", "Сотрудники");
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте списка сотрудников";
    }
}
