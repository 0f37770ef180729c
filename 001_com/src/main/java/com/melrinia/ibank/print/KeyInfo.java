/*
 * Immutable holder of a key's validity period and its owner's name; the Date references are stored
 * as passed, so a caller changing them changes this object.
 */
package com.melrinia.ibank.print;

import java.util.Date;

public class KeyInfo {

    private final Date beginDate;
    private final Date endDate;
    private final String ownerFio;

    public KeyInfo(Date beginDate, Date endDate, String ownerFio) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.ownerFio = ownerFio;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getOwnerFio() {
        return ownerFio;
    }
}
