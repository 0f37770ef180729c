/*
 * Fills the parameter map for an operations report form. The account id and external flag come
 * from the print header, the account comes from the service, and the bank comes from
 * OperationReportPrint.getBankInfo. From these it puts in the bank name, an optional bank
 * timestamp, the client name with an optional account comment, flags for existing and selected
 * operations, and for a non-RUB account over a one-day period the exchange rate and nominal.
 */
package com.melrinia.ibank.print.operation;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.IUserInfoPreparer;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAccount;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfCurrencyRate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperationContentPreparer implements IUserInfoPreparer<OperationReportPrint> {
    /**
     * For account types 6, 10 and 11, " Д.У. " and the account comment are always appended to the
     * client name, whatever the comment property says.
     */
    private static final List<Integer> DU_ACCOUNT_TYPES = Arrays.asList(6, 10, 11);

    @Override
    public void prepareContent(IExportService service, OperationReportPrint print, Map<String, Object> params) throws Exception {
        Map<String,String> header = print.getHeader();
        // ACCOUNT_ID must be present and numeric, because Long.parseLong throws on null or
        // non-numeric text and that aborts the whole preparation.
        long accountId = Long.parseLong(header.get("ACCOUNT_ID"));
        boolean isExt = Boolean.parseBoolean(header.get("IS_EXT_ACCOUNT"));
        InfAccount account = service.getInfAccount(accountId, isExt);
        InfBank bank = print.getBankInfo(service, null);
        // The English name is used only for a US print locale on an internal account. For an
        // external account OperationReportPrint.getBankInfo leaves engName null, so the local name
        // is used.
        String bankName = (Locale.US.equals(service.getPrintLocale()) && !isExt) ? bank.getEngName() : bank.getName();
        params.put("BANK_NAME", bankName);
        // BANK_TIME is set only when the property is "true" (case ignored) and the service returns
        // a timestamp. Otherwise the key is left out of the map.
        if (Boolean.parseBoolean(service.getSystemProperty("statement.print_timestamp"))) {
            Date bankDate = service.getBankTimestamp();
            if (bankDate != null) {
                params.put("BANK_TIME", TimeFormater.format(bankDate));
            }
        }
        String clientName = service.getOrganization(print.getClientId()).getName();
        if (DU_ACCOUNT_TYPES.contains(account.getType())) {
            clientName += " Д.У. " + Util.defaultString(account.getComments());
        } else if (Boolean.parseBoolean(service.getSystemProperty("statement.print_form_account_comment"))) {
            clientName += ". " + Util.defaultString(account.getComments());
        }
        params.put("CLIENT_NAME", clientName);
        // hasNext only tests the topics iterator and does not advance it, so no report rows are
        // consumed here.
        params.put("EXIST_OPERATIONS", print.getTopics().hasNext());
        // Only the exact string "true" counts here. Unlike Boolean.parseBoolean, a value of "TRUE"
        // gives false.
        params.put("SELECTED_OPERS", "true".equals(header.get("GOT_SELECTED_OPERS")));

        if (!"RUB".equals(account.getCurrency())) {
            if (Boolean.parseBoolean(service.getSystemProperty("statement.print_form_exchange_rate"))) {
                // The rate is looked up only for a one-day period, so BD equal to ED. If no rate
                // is found for that day, CBR_RATE and NOMINAL are left out. BD must be present, or
                // equals is called on null.
                if (header.get("BD").equals(header.get("ED"))) {
                    InfCurrencyRate rate = service.findCurrencyRate(account.getCurrency(), header.get("BD"));
                    if (rate != null) {
                        params.put("CBR_RATE", CurrencyExportUtils.getRateFormatter().format(rate.getCbrRate()));
                        params.put("NOMINAL", rate.getNominal());
                    }
                }
            }
        }
    }

}
