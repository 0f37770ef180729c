package com.melrinia.imp.core.document;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Условия отбора сохраненных документов.
 */
public class DocumentFilter {

    private final String type;
    private final int[] statuses;
    private Date beginDate;
    private Date endDate;
    private Map<String, String> additionalFilters = new LinkedHashMap<>();
    private List<String> selectFields = Collections.emptyList();

    public DocumentFilter(String type, int[] statuses) {
        this.type = type;
        this.statuses = statuses;
    }

    public String getType() {
        return type;
    }

    public int[] getStatuses() {
        return statuses;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<String, String> getAdditionalFilters() {
        return additionalFilters;
    }

    public void setAdditionalFilters(LinkedHashMap<String, String> additionalFilters) {
        this.additionalFilters = additionalFilters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }
}
