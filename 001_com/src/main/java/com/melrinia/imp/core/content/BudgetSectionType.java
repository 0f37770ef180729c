/*
 * Maps the budget section TYPE codes "0" and "1" to expense and income.
 */
package com.melrinia.imp.core.content;

/**
 * Тип разреза бюджета (поле TYPE записи разреза).
 */
public enum BudgetSectionType {
    EXPENSE("0"),
    INCOME("1");

    private final String code;

    BudgetSectionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Неизвестный код дает null.
     */
    public static BudgetSectionType valueOfCode(String code) {
        for (BudgetSectionType type : values()) {
            // The constant's own code sits on the left of equals, so a null argument returns null
            // and does not throw.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
