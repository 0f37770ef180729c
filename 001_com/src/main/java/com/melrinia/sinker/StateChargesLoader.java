/*
 * Lists StateCharge records from the client DAO through OrmListLoader, reporting failures under
 * the CanNotLoadStateCharges message key.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.StateCharge;

/**
 * Справочник государственных пошлин клиента (GET_STATE_CHARGES).
 */
public class StateChargesLoader extends OrmListLoader {

    public StateChargesLoader() {
        super(StateCharge.class, "$client_dao", "CanNotLoadStateCharges");
    }
}
