/*
 * Print object for a whole operations report, built from a header map and an iterator of topic
 * rows. It picks the form name from the export format and the header currency. Stamp data comes
 * from header fields: signature presence, signing time, one signer and owner key info. Bank
 * details are gathered by BIC from two lookups and then read by OperationContentPreparer, together
 * with getClientId.
 */
package com.melrinia.ibank.print.operation;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.IBankStamp;
import com.melrinia.ibank.print.IBankStampElement;
import com.melrinia.ibank.print.PrintResourcesInfo;
import com.melrinia.ibank.print.SignerInfo;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.ExecutionType;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.entity.ReportPrint;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperationReportPrint extends ReportPrint implements IBankStamp, IBankStampElement{
    /**
     * Export format, placed in the form name between "jr_opers_" and the currency suffix.
     */
    private final String format;
    private final long clientId;

    public OperationReportPrint(String entity, Map<String, String> header, Iterator<? extends Map<String, ?>> topics, String format, long clientId) {
        super(entity, header, topics);
        this.format = format;
        this.clientId = clientId;
    }

    @Override
    public PrintResourcesInfo getPrintFormInfo(IExportService service, AbstractJasperFormContainer formsContainer) {
        Locale locale = service.getPrintLocale();
        // Only CURRENCY equal to "RUB" gives "_rur"; any other value, or none, gives "_cur". For
        // example, format "a" with RUB gives "jr_opers_a_rur".
        String formName = new StringBuilder().append("jr_opers_").append(format)
                .append("RUB".equals(getHeader().get("CURRENCY"))?"_rur":"_cur").toString();
        return new PrintResourcesInfo("vip", formName, locale);
    }

    @Override
    public boolean isNeedPrepareIbankStamp() {
        // An electronic stamp is prepared only when SIGN, SIGN_TS and KEY_ID are all non-blank; if
        // any one is missing there is no stamp.
        if (Util.isNotBlank(getHeader().get("SIGN")) && Util.isNotBlank(getHeader().get("SIGN_TS")) && Util.isNotBlank(getHeader().get("KEY_ID"))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getSignRes(IExportService service) {
        return "true";
    }

    @Override
    public Date getSignTs(IExportService service) {
        return DateExportUtils.parseDateWithTime(getHeader().get("SIGN_TS"));
    }

    @Override
    public List<SignerInfo> getSigners(IExportService service) {
        // Always exactly one signer, identified by the KEY_ID header value.
        return Collections.singletonList(new SignerInfo(getHeader().get("KEY_ID"), 2));
    }

    @Override
    public String getOwnerKeyInf(IExportService service) {
        return getHeader().get("OWNER_KEY_INF");
    }

    @Override
    public String getDocId() {
        // A report has no single document id, so null is returned.
        return null;
    }

    @Override
    public StampStatus getStampStatus() {
        return StampStatus.TRANSFERRED;
    }

    @Override
    public ExecutionType getExecutionType() {
        return ExecutionType.ELECTRONIC;
    }

    @Override
    public InfBank getBankInfo(IExportService service, Date operDate) {
        // operDate is not used. Bank details depend only on the BIC in the header and the
        // IS_EXT_ACCOUNT flag.
        String bic = getHeader().get("BIC");
        String name = null;
        String swift = null;
        String engName = null;

        InfBank bankInfo = service.getBankInfoFromBanksByBic(bic);
        if (bankInfo != null) {
            // The name from the general banks directory comes first and is kept as the first
            // choice.
            name = bankInfo.getName();
        }
        // For external accounts the second lookup is skipped, so swift and engName stay null.
        // OperationContentPreparer relies on that when it picks the local bank name.
        if (!Boolean.parseBoolean(getHeader().get("IS_EXT_ACCOUNT"))) {
            bankInfo = service.getBankInfoFromInitAsByBic(bic);
            if (bankInfo != null) {
                // The first non-blank of the directory name, the short name and the full name is
                // kept, in that order.
                name = Util.getNotBlank(name, bankInfo.getShortName(), bankInfo.getName());
                swift = bankInfo.getSwift();
                engName = bankInfo.getEngName();
            }
        }
        return new InfBank(bic, name, engName, null, null, swift);
    }

    @Override
    public boolean isNeedBankStamp() {
        // A bank stamp needs all three conditions: the header has no value for F, the account is
        // not external, and the report covers all operations rather than selected ones.
        return getHeader().get("F") == null
                && !Boolean.parseBoolean(getHeader().get("IS_EXT_ACCOUNT")) //не содержит абстрактных счетов
                && !"true".equals(getHeader().get("GOT_SELECTED_OPERS")); // если формируется по выбранным операциям, а не в полном объеме, то клейма не будет
    }

    public long getClientId() {
        return clientId;
    }
}
