/*
 * Loads client employee records from the client database through OrmListLoader and reports
 * failures under the CanNotLoadClientEmployees message key.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.ClientEmployee;

/**
 * Сотрудники клиента (GET_CLIENT_EMPLOYEES).
 */
public class GetClientEmployees extends OrmListLoader {

    public GetClientEmployees() {
        super(ClientEmployee.class, "$client_dao", "CanNotLoadClientEmployees");
    }
}
