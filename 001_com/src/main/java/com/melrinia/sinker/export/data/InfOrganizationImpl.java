/*
 * Serves organization requisites to print forms from a map copied at construction. getName prefers
 * the department name and falls back to the full organization name, and getAttribute returns any
 * key as stored.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.HashMap;
import java.util.Map;

/**
 * Organization requisites for the print forms: DEPARTMENT_NAME (null when not set),
 * FULL_ORGANIZATION_NAME, INN, KPP. The name is the department name when there is one, otherwise
 * the full organization name.
 */
public class InfOrganizationImpl implements InfOrganization {

    private final Map<String, Object> values;

    public InfOrganizationImpl(Map<String, Object> values) {
        // The map is copied, so later changes to the caller's map do not reach the print forms.
        this.values = new HashMap<>(values);
    }

    @Override
    public String getName() {
        Object department = values.get("DEPARTMENT_NAME");
        return department != null ? department.toString() : (String) values.get("FULL_ORGANIZATION_NAME");
    }

    @Override
    public Object getAttribute(String name) {
        return values.get(name);
    }
}
