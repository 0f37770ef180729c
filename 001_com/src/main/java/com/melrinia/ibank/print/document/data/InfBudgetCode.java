/*
 * Immutable budget-code record: id, section, index string, nesting level and the hasNotConcrete
 * flag are all fixed by the constructor. The constructor does no validation, so a null section or
 * index is kept as given.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Код бюджетной классификации (статья бюджета) для печати бюджетных документов.
 */
public class InfBudgetCode {
    private final long budgetId;
    private final InfBudgetCodeSection section;
    private final boolean hasNotConcrete;
    private final String budgetIndex;
    private final int nestingLevel;

    public InfBudgetCode(long budgetId, InfBudgetCodeSection section, boolean hasNotConcrete, String budgetIndex,
                         int nestingLevel) {
        this.budgetId = budgetId;
        this.section = section;
        this.hasNotConcrete = hasNotConcrete;
        this.budgetIndex = budgetIndex;
        this.nestingLevel = nestingLevel;
    }

    public long getBudgetId() {
        return budgetId;
    }

    public InfBudgetCodeSection getSection() {
        return section;
    }

    public boolean isHasNotConcrete() {
        return hasNotConcrete;
    }

    public String getBudgetIndex() {
        return budgetIndex;
    }

    public int getNestingLevel() {
        return nestingLevel;
    }
}
