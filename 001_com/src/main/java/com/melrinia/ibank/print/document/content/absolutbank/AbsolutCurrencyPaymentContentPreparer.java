/*
 * Fills the parameters for a currency payment print form. It joins document fields into multi-line
 * text blocks for the client bank, the client, the intermediary bank, the recipient bank and the
 * recipient. It also turns the EXPENSE_TYPE value into three boolean commission flags. The
 * intermediary and recipient bank blocks share prepareBankInfo, which differs only by the
 * field-name prefix. Most pieces are appended through Util.buildString with an optional label and
 * a trailing separator.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class AbsolutCurrencyPaymentContentPreparer implements IBankDataContentPreparer {
    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        // Returns true with no condition, so every document given to this preparer is processed.
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
        params.put("CLN_BNK_INFO", prepareClientBankInfo(document));
        params.put("CLN_INFO", prepareClientInfo(document));
        params.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(document));
        params.put("RCPT_BNK_INFO", prepareRcptBankInfo(document));
        params.put("RCPT_INFO", prepareRcptInfo(document));

        // Each flag is an exact, case-sensitive match against one fixed phrase. Because the three
        // phrases differ, at most one flag is true, and an unmatched or missing value leaves all
        // three false.
        String expenseType = document.getValueByName("EXPENSE_TYPE");
        params.put("OUR_COMMISSION", "за наш счет".equals(expenseType));
        params.put("BEN_COMMISSION", "за счет Бенефициара".equals(expenseType));
        params.put("SHA_COMMISSION", "банка - за наш счет, банков-корр. - за счет Бенефициара".equals(expenseType));
    }

    private String prepareClientBankInfo(InfExportDocument document) {
        // The bank name starts the text and is followed by ", " directly, giving name, city and
        // country on one line.
        StringBuilder clientBankInfo = new StringBuilder(document.getValueByName("CLN_BNK_NAME"))
                .append(", ");
        Util.buildString(clientBankInfo, null, document.getValueByName("CLN_BNK_CITY"), ", ");
        Util.buildString(clientBankInfo, null, document.getValueByName("CLN_BNK_COUNTRY"), null);
        return clientBankInfo.toString();
    }

    private String prepareClientInfo(InfExportDocument document) {
        // The layout is the client name line, then a country-code line, then city and address on
        // one line.
        StringBuilder clientInfo = new StringBuilder(document.getValueByName("CLN_NAME"))
                .append("\n");
        Util.buildString(clientInfo, "Code country: ", document.getValueByName("CLN_COUNTRY_CODE"), null);
        Util.appendNewLine(clientInfo);
        Util.buildString(clientInfo, null, document.getValueByName("CLN_CITY"), ", ");
        Util.buildString(clientInfo, null, document.getValueByName("CLN_ADDR"), null);
        return clientInfo.toString();
    }

    private String prepareIntermedBankInfo(InfExportDocument document) {
        return prepareBankInfo(document, "INTERMED");
    }

    private String prepareRcptBankInfo(InfExportDocument document) {
        return prepareBankInfo(document, "RCPT");
    }

    /**
     * bankTag picks the field family. For example, "RCPT" reads RCPT_BNK_NAME, RCPT_BNK_BIC and so
     * on.
     */
    private String prepareBankInfo(InfExportDocument document, String bankTag) {
        StringBuilder bnkInfo = new StringBuilder();
        // The layout is the name line, then "<BIC type>: <BIC>" with the country code on the next
        // line, then city and address.
        Util.buildString(bnkInfo, null, document.getValueByName(bankTag + "_BNK_NAME"), "\n");
        Util.buildString(bnkInfo, null, document.getValueByName(bankTag + "_BNK_BIC_TYPE"), ": ");
        Util.buildString(bnkInfo, null, document.getValueByName(bankTag + "_BNK_BIC"), " ");
        // This label has a space before the colon, unlike the client and recipient blocks.
        Util.buildString(bnkInfo, "Code country : ", document.getValueByName(bankTag + "_BNK_COUNTRY_CODE"), null);
        Util.appendNewLine(bnkInfo);
        Util.buildString(bnkInfo, null, document.getValueByName(bankTag + "_BNK_CITY"), ", ");
        Util.buildString(bnkInfo, null, document.getValueByName(bankTag + "_BNK_ADDR"), null);
        return bnkInfo.toString();
    }

    private String prepareRcptInfo(InfExportDocument document) {
        // Unlike the client block, an "Acc: <account>" line sits between the name and the country
        // code.
        StringBuilder rcptInfo = new StringBuilder(document.getValueByName("RCPT_NAME"))
                .append("\nAcc: ")
                .append(document.getValueByName("RCPT_ACCOUNT"))
                .append("\n");
        Util.buildString(rcptInfo, "Code country: ", document.getValueByName("RCPT_COUNTRY_CODE"), null);
        Util.appendNewLine(rcptInfo);
        Util.buildString(rcptInfo, null, document.getValueByName("RCPT_CITY"), ", ");
        Util.buildString(rcptInfo, null, document.getValueByName("RCPT_ADDR"), null);
        return rcptInfo.toString();
    }
}
