/*
 * Input for changeServices: the ids of the documents to update and two optional flags, where null
 * leaves the matching field as it is.
 */
package com.melrinia.sinker.services.impl.document.model;

import java.util.List;

public class ChangeServiceRequest {
    private List<Long> docIds;
    private Boolean prolongedOperDay;
    private Boolean useCredit;

    public List<Long> getDocIds() {
        return docIds;
    }

    public Boolean getProlongedOperDay() {
        return prolongedOperDay;
    }

    public Boolean getUseCredit() {
        return useCredit;
    }
}
