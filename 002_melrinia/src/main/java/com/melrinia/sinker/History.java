/*
 * Holds one signing or status-change event and renders it in three text layouts. Callers fill it
 * through setters, then call generateDocsHistory or generateSignHistory for tab-separated numbered
 * fields, or generateAdditionalSignInfo for newline-separated tagged lines. All three format
 * actionTime with the same dd.MM.yyyy HH:mm pattern and put @ in front of it. toString gives a
 * bracketed listing of every field.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;

import java.text.SimpleDateFormat;
import java.util.Date;

public class History {


    /**
     * Instance field, so each History formats its own times; minutes are the finest unit kept in
     * the text outputs.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private String keyId;
    private Date actionTime;
    private int signGroup;
    private String keyOwner;
    private Status status;
    private ActionType actionType;
    private String motive;
    private int subjectType;

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setActionTime(Date actionTime) {
        this.actionTime = actionTime;
    }

    public void setSignGroup(int signGroup) {
        this.signGroup = signGroup;
    }

    public void setKeyOwner(String keyOwner) {
        this.keyOwner = keyOwner;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public void setMotive(String motive) {
        this.motive = motive;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(int subjectType) {
        this.subjectType = subjectType;
    }

    /**
     * Fields 0, 2 and 3 are always empty in this layout, and every field, the last one included,
     * ends with a tab. A null time, motive or action leaves the value empty, but a null status
     * prints as null.
     */
    public String generateDocsHistory() {
        StringBuilder data = new StringBuilder();
        data.append("0=").append('\t');
        data.append("1=");
        if (actionTime != null) {
            data.append("@").append(sdf.format(actionTime));
        }
        data.append('\t');
        data.append("2=").append('\t');
        data.append("3=").append('\t');
        data.append("4=").append(status).append('\t');
        data.append("5=");
        if (motive != null) {
            data.append(motive);
        }
        data.append('\t');
        data.append("6=");
        if (actionType != null) {
            data.append(actionType);
        }
        data.append('\t');
        return data.toString();
    }

    /**
     * Same numbered fields as the document history but filled with key id, sign group and owner;
     * the last field has no trailing tab, and a null status or action type prints as null.
     */
    public String generateSignHistory() {
        StringBuilder data = new StringBuilder();
        data.append("0=");
        if (keyId != null) {
            data.append(keyId);
        }
        data.append('\t');
        data.append("1=");
        if (actionTime != null) {
            data.append("@").append(sdf.format(actionTime));
        }
        data.append('\t');
        data.append("2=").append(signGroup).append('\t');
        data.append("3=");
        if (keyOwner != null) {
            data.append(keyOwner);
        }
        data.append('\t');
        data.append("4=").append(status).append('\t');
        data.append("5=");
        if (motive != null) {
            data.append(motive);
        }
        data.append('\t');
        data.append("6=").append(actionType);
        return data.toString();
    }

    public String generateAdditionalSignInfo() {
        StringBuilder data = new StringBuilder();
        data.append("tp=");
        // Switching on a null actionType throws NullPointerException, so actionType must be set
        // before this call; any constant not listed maps to none.
        switch (actionType) {
            case SIGN:
                data.append("sign");
                break;
            case EXECUTE_AND_SIGN:
                data.append("execute_and_sign");
                break;
            case EXPORT_AND_SIGN:
                data.append("export_and_sign");
                break;
            case OTP_CONFIRM:
                data.append("otp");
                break;
            case MTP_CONFIRM:
                data.append("mtp");
                break;
            case TAN_CONFIRM:
                data.append("tan");
                break;
            case MAC_CONFIRM:
                data.append("mac");
                break;
            default:
                data.append("none");
                break;
        }
        data.append('\n');
        data.append("g=").append(signGroup).append("\n");
        // keyOwner and keyId are appended without null checks, so an unset value prints as null.
        data.append("o=").append(keyOwner).append("\n");
        data.append("t=");
        if (actionTime != null) {
            // When a time is set, a tab sits before the line break; with no time the t= line stays
            // empty.
            data.append("@").append(sdf.format(actionTime)).append('\t');
        }
        data.append("\n");
        data.append("i=").append(keyId);
        data.append("\npr=").append(subjectType);
        return data.toString();
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("[");
        info.append("keyId=").append(keyId).append(";");
        // Uses Date.toString here, not the dd.MM.yyyy HH:mm pattern of the other outputs.
        info.append("actionTime=").append(actionTime).append(";");
        info.append("signGroup=").append(signGroup).append(";");
        info.append("keyOwner=").append(keyOwner).append(";");
        info.append("stateCode=").append(status).append(";");
        info.append("actionCode=").append(actionType).append(";");
        info.append("motive=").append(motive).append(";");
        info.append("subjectType=").append(subjectType);
        info.append("]");
        return info.toString();
    }
}
