/*
 * Holds a client's print preferences, read once from the print section of the profile XML and
 * exposed through IPrintSettings. Six flags come from attributes at construction and never change
 * afterwards. Every other setting is a constant: bank comments, copies, printing and the date
 * stamp are off, the copy count is one, and the system date is always on.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.util.xml.XMLElement;

class ClientPrintSettings implements IPrintSettings {

    private final boolean bankStamp;
    private final boolean acceptInfo;
    private final boolean ecpOwnerInfo;
    private final boolean clientComment;
    private final boolean serviceInfo;
    private final boolean signersList;

    ClientPrintSettings(XMLElement printConfig) {
        // The attribute names differ from the field names: PRINT feeds bankStamp and INFO feeds
        // serviceInfo. These two default to true, while the other four attributes default to
        // false.
        this.bankStamp = printConfig.getBooleanAttribute("PRINT", "true", "false", true);
        this.serviceInfo = printConfig.getBooleanAttribute("INFO", "true", "false", true);
        this.acceptInfo = printConfig.getBooleanAttribute("ACCEPT_INFO", "true", "false", false);
        this.ecpOwnerInfo = printConfig.getBooleanAttribute("OWNER_INFO", "true", "false", false);
        this.clientComment = printConfig.getBooleanAttribute("CLIENT_COMMENTS", "true", "false", false);
        this.signersList = printConfig.getBooleanAttribute("SIGNERS_LIST", "true", "false", false);
    }


    @Override
    public boolean isBankStamp() {
        return bankStamp;
    }

    @Override
    public boolean isEcpOwnerInfo() {
        return ecpOwnerInfo;
    }

    @Override
    public boolean isClientComment() {
        return clientComment;
    }

    @Override
    public boolean isServiceInfo() {
        return serviceInfo;
    }

    @Override
    public boolean isBankComment() {
        return false;
    }

    @Override
    public boolean isAcceptInfo() {
        return acceptInfo;
    }

    @Override
    public boolean isPrintSystemDate() {
        // Fixed at true, so ExportHelper.getPrintTimestamp yields the current time whenever the
        // client profile loads.
        return true;
    }

    @Override
    public boolean isCopyDocs() {
        return false;
    }

    @Override
    public int getCopyNum() {
        return 1;
    }

    @Override
    public boolean isPrintingEnabled() {
        return false;
    }

    @Override
    public boolean isStampCurrentDate() {
        return false;
    }

    @Override
    public String getStampCustomStatus() {
        return null;
    }

    @Override
    public boolean isSignersList() {
        return signersList;
    }

    @Override
    public String toString() {
        // Shows the six profile-driven flags plus the constant system-date flag; the other
        // constants are left out.
        return "bankStamp=" + bankStamp + ", ecpOwnerInfo=" + ecpOwnerInfo +
                ", clientComment=" + clientComment + ", serviceInfo=" + serviceInfo +
                ", acceptInfo=" + acceptInfo + ", printSystemDate=" + isPrintSystemDate() + ", signersList=" + signersList;
    }


}
