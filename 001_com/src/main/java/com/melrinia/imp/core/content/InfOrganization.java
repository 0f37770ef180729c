/*
 * Immutable pair of an organization's id and name, both set once by the constructor.
 */
package com.melrinia.imp.core.content;

public class InfOrganization {

    private final Long id;
    private final String name;

    public InfOrganization(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
