/*
 * Copies the displayed details of a ClientEmployee into an immutable object. The constructor reads
 * the employee's fields once, so later changes to that employee don't show here.
 */
package com.melrinia.sinker.services.impl.employee.model;

import com.melrinia.sinker.core.ClientEmployee;

/**
 * Сведения о сотруднике клиента для страницы.
 */
public class EmployeeInfo {

    /** Идентификатор сотрудника в банке (по нему ищутся его ключи и ДУЛ) */
    private final long id;
    private final String name;
    private final String lastName;
    private final String firstName;
    private final String patronymic;
    private final String position;
    private final String status;
    private final int departmentCode;
    private final String role;
    private final String snils;

    /**
     * Reads the employee's public fields directly, so a null employee throws NullPointerException
     * on the first access.
     */
    public EmployeeInfo(ClientEmployee employee) {
        // Read from externalId rather than from any other identifier of ClientEmployee, so code
        // that matches on this id must use externalId as well.
        this.id = employee.externalId;
        this.name = employee.name;
        this.lastName = employee.lastName;
        this.firstName = employee.firstName;
        this.patronymic = employee.patronymic;
        this.position = employee.position;
        this.status = employee.status;
        // The department code is copied as an int, while status and role stay strings and are not
        // checked against any set of values.
        this.departmentCode = employee.departmentCode;
        this.role = employee.role;
        this.snils = employee.snils;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public String getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }

    public int getDepartmentCode() {
        return departmentCode;
    }

    public String getRole() {
        return role;
    }

    public String getSnils() {
        return snils;
    }
}
