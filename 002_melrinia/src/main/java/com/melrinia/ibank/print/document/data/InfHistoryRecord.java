package com.melrinia.ibank.print.document.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only history record
 */
public class InfHistoryRecord {

    /**
     * "Sign" action type
     */
    public static final int AT_SIGN = 1;
    /**
     * "Sign by OTP" action type
     */
    public static final int AT_OTP_CONFIRM = 14;
    /**
     * "Sign by MTP" action type
     */
    public static final int AT_MTP_CONFIRM = 17;
    /**
     * "Sign by TAN" action type
     */
    public static final int AT_TAN_CONFIRM = 18;
    /**
     * "Confirm" action type
     */
    public static final int AT_CONFIRM = 19;
    /**
     * "Sign by sms" action type
     */
    public static final int AT_SMS_CONFIRM = 30;
    /**
     * "Sign by MAC" action type
     */
    public static final int AT_MAC_CONFIRM = 31;
    /**
     * "Read document" action type
     */
    public static final int AT_READ_DOCUMENT = 33;
    /**
     * "Sign and export" action type
     */
    public static final int AT_EXPORT_AND_SIGN = 39;
    /**
     * "Sign and execute" action type
     */
    public static final int AT_EXECUTE_AND_SIGN = 40;
    /**
     * "Sign by AGSES" action type
     */
    public static final int AT_AGSES_CONFIRM = 41;
    /**
     * "Sign and delivery" action type
     */
    public static final int AT_DELIVERY_AND_SIGN = 42;
    /**
     * "Sign and accept by criterion group" action type
     */
    public static final int AT_ACCEPT_CRITERION_GROUP_AND_SIGN = 43;
    /**
     * "Sign with visualization" action type
     */
    public static final int AT_SIGN_WITH_VISUALIZATION = 47;

    /**
     * "Sign by VSK" action type
     */
    public static final int AT_VSK_CONFIRM = 51;

    /**
     * Action code to signature-type name, built once at class load. Codes missing here, such as
     * AT_READ_DOCUMENT, are not signature actions. A new signing action type needs an entry in
     * initActionTypesWithSign.
     */
    private static final Map<Integer, String> ACTION_TYPES_WITH_SIGN = initActionTypesWithSign();

    private final int signLevel;
    private final int subjectType;
    private final String keyId;
    private final Date actionTime;
    private final InfStatus stateCode;
    private final String description;
    private final String subjectName;
    private final String subjectPosition;
    private final int actionCode;
    private final String subjectLogin;

    public InfHistoryRecord(int signLevel, int subjectType, String keyId, Date actionTime, InfStatus stateCode, String description, String subjectName, String subjectPosition, int actionCode, String subjectLogin) {
        this.signLevel = signLevel;
        this.subjectType = subjectType;
        this.keyId = keyId;
        this.actionTime = actionTime;
        this.stateCode = stateCode;
        this.description = description;
        this.subjectName = subjectName;
        this.subjectPosition = subjectPosition;
        this.actionCode = actionCode;
        this.subjectLogin = subjectLogin;
    }

    public int getSignLevel() {
        return signLevel;
    }

    public int getSubjectType() {
        return subjectType;
    }

    public String getKeyId() {
        return keyId;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public InfStatus getStateCode() {
        return stateCode;
    }

    public String getDescription() {
        return description;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubjectPosition() {
        return subjectPosition;
    }

    public int getActionCode() {
        return actionCode;
    }

    public String getSubjectLogin() {
        return subjectLogin;
    }

    /**
     * @return Flag determining the type of action of the signature.
     */
    public boolean isActionTypeWithSign() {
        // True for every mapped code, including AT_CONFIRM, AT_DELIVERY_AND_SIGN and
        // AT_ACCEPT_CRITERION_GROUP_AND_SIGN, whose names are "none".
        return ACTION_TYPES_WITH_SIGN.containsKey(actionCode);
    }

    /**
     * Returns name of the signature action type or "none"
     */
    public String getActionTypeWithSignName() {
        // "none" is returned both for unmapped codes and for the three codes mapped to "none". The
        // name alone cannot tell them apart, so use isActionTypeWithSign for that.
        String s = ACTION_TYPES_WITH_SIGN.get(actionCode);
        if (s == null) {
            return "none";
        }
        return s;
    }

    /**
     * Wrapped unmodifiable because the map is shared static state read by every record.
     */
    private static Map<Integer, String> initActionTypesWithSign() {
        Map<Integer, String> m = new HashMap<>();
        m.put(AT_SIGN, "sign");
        m.put(AT_EXECUTE_AND_SIGN, "execute_and_sign");
        m.put(AT_EXPORT_AND_SIGN, "export_and_sign");
        m.put(AT_OTP_CONFIRM, "otp");
        m.put(AT_MTP_CONFIRM, "mtp");
        m.put(AT_TAN_CONFIRM, "tan");
        m.put(AT_MAC_CONFIRM, "mac");
        m.put(AT_AGSES_CONFIRM, "agses");
        m.put(AT_CONFIRM, "none");
        m.put(AT_SMS_CONFIRM, "sms");
        m.put(AT_DELIVERY_AND_SIGN, "none");
        m.put(AT_ACCEPT_CRITERION_GROUP_AND_SIGN, "none");
        m.put(AT_SIGN_WITH_VISUALIZATION, "sign_with_visualization");
        m.put(AT_VSK_CONFIRM, "vsk");
        return Collections.unmodifiableMap(m);
    }
}
