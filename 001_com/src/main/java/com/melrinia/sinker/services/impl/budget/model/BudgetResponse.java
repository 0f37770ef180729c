/*
 * Immutable answer describing one budget: the constructor stores all five values once and the
 * getters return them unchanged. The Date objects are kept and returned as given, not copied, so
 * changing one through a getter changes this answer too.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.Date;

/**
 * Бюджет: идентификатор, наименование, период и справочник статей.
 */
public class BudgetResponse {
    private final Long id;
    private final String name;
    private final Date beginDate;
    private final Date endDate;
    /**
     * Boxed Long, so a null identifier passes through unchecked.
     */
    private final Long codesRefId;

    public BudgetResponse(Long id, String name, Date beginDate, Date endDate, Long codesRefId) {
        this.id = id;
        this.name = name;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.codesRefId = codesRefId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getCodesRefId() {
        return codesRefId;
    }
}
