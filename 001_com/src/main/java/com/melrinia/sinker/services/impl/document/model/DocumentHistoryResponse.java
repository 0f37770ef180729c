/*
 * Flattens one history record into plain fields for the history response. It formats the action
 * time as text, converts the state and action codes, and joins the simple-sign details into one
 * string. getHistory creates one of these for each record it returns.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfSimpleSignInfo;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.util.DateUtils;

public class DocumentHistoryResponse {
    private final String subjectId;
    private final String actionTime;
    private final Integer groupSign;
    private final String subjectOwner;
    private final int docStatusCode;
    private final String docStatusDesc;
    private final ActionType actionType;
    private final int actNum;
    private final int subjectType;
    private final String subjectPosition;
    private final String subjectLogin;
    private final String simpleSignData;

    /**
     * index is the record's position in the full history list, so the last of five records has
     * actNum 4 even when only the last two are returned.
     */
    public DocumentHistoryResponse(InfHistoryRecord record, int index) {
        subjectId = record.getKeyId();
        actionTime = DateUtils.formatDateTime(record.getActionTime());
        groupSign = record.getSignLevel();
        subjectOwner = record.getSubjectName();
        // intValue unboxes the state code, so a record needs one, and a null code would throw
        // NullPointerException here.
        docStatusCode = record.getStateCode().intValue();
        docStatusDesc = record.getDescription();
        actionType = ActionType.valueOf(record.getActionCode());
        actNum = index;
        subjectType = record.getSubjectType();
        subjectPosition = record.getSubjectPosition();
        subjectLogin = record.getSubjectLogin();
        InfSimpleSignInfo simpleSign = record.getSimpleSignInfo();
        // Channel, number and code are joined with '/', so 'A', 7 and '123' give 'A/7/123'; a
        // record without simple-sign info gives null.
        simpleSignData = simpleSign == null ? null :
                simpleSign.getChannel() + "/" + simpleSign.getNumber() + "/" + simpleSign.getCode();
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getActionTime() {
        return actionTime;
    }

    public Integer getGroupSign() {
        return groupSign;
    }

    public String getSubjectOwner() {
        return subjectOwner;
    }

    public int getDocStatusCode() {
        return docStatusCode;
    }

    public String getDocStatusDesc() {
        return docStatusDesc;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public int getActNum() {
        return actNum;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public String getSubjectPosition() {
        return subjectPosition;
    }

    public String getSubjectLogin() {
        return subjectLogin;
    }

    public String getSimpleSignData() {
        return simpleSignData;
    }
}
