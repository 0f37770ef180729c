package com.melrinia.sinker.services.impl.employee.model;

/**
 * Расширенные сведения о сотруднике клиента (сервис /employees/extendedInfo пока не реализован).
 */
public class ExtendedEmployeeInfo {
}
