/*
 * Immutable section value with a name, a numeric type and a default flag, all fixed at
 * construction.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Раздел бюджетной классификации.
 */
public class InfBudgetCodeSection {
    private final String name;
    private final int type;
    private final boolean isDefault;

    public InfBudgetCodeSection(String name, int type, boolean isDefault) {
        this.name = name;
        this.type = type;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
