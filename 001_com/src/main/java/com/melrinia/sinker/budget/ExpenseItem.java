/*
 * Plain mutable holder of one expense line; every field starts null, and ContentBuilder turns a
 * null amount or budget id into an empty string.
 */
package com.melrinia.sinker.budget;

import java.math.BigDecimal;

/**
 * Строка расшифровки (ITEMS) бюджетного списания: статья, сумма и бюджет.
 */
public class ExpenseItem {
    private String code;
    /**
     * Kept as BigDecimal and formatted with NumberUtils only when a report row is built.
     */
    private BigDecimal amount;
    private Long budgetId;
    private String budgetName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(Long budgetId) {
        this.budgetId = budgetId;
    }

    public String getBudgetName() {
        return budgetName;
    }

    public void setBudgetName(String budgetName) {
        this.budgetName = budgetName;
    }
}
