/*
 * Holds one budget section as an immutable value: id, name, default flag and type are set once in
 * the constructor and only read through getters.
 */
package com.melrinia.sinker.services.impl.budget.model;

/**
 * Аналитический разрез бюджета.
 */
public class BudgetCodesSectionsResponse {
    private final Long id;
    private final String name;
    /**
     * Primitive, so it always has a value, while id and type may be null.
     */
    private final boolean isDefault;
    private final Long type;

    public BudgetCodesSectionsResponse(Long id, String name, boolean isDefault, Long type) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Long getType() {
        return type;
    }
}
