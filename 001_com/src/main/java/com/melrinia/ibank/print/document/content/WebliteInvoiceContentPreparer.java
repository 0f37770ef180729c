/*
 * Prepares the parameters for an invoice print form and the text of a payment QR code. The method
 * rewrites the goods units and looks up the recipient bank and the owner organization. It reads
 * the account, BIC, bill number, date and totals from the document and builds a payment-purpose
 * phrase that depends on whether any goods row carries a VAT rate. It then joins a fixed header
 * with pipe-separated key=value fields into the QR text. Recipient details and that text go back
 * into params.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.util.SbpUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Обработчик данных для печатной формы Интернет-счета и QR-кода для оплаты по СБП
 *
 */
public class WebliteInvoiceContentPreparer implements IUserDataContentPreparer {

    /**
     * Fixed header placed in front of the key=value fields of the QR text.
     */
    private static final String QR_CODE_SERVICE_DATA = "ST00012|";
    /**
     * {5} receives the total in kopecks and {6} the purpose phrase. {7} and {8} are the optional
     * INN and KPP fragments, which carry their own leading pipe so they leave no trace when empty.
     */
    private static final String QR_CODE_TEMPLATE = "Name={0}|PersonalAcc={1}|BankName={2}|BIC={3}|CorrespAcc={4}|Sum={5}|Purpose={6}{7}{8}";
    /**
     * {2} is the total formatted by the SBP sum formatter and {3} is the VAT phrase.
     */
    private static final String QR_CODE_TEMPLATE_PURPOSE = "Оплата по счету №{0} от {1} на сумму {2} руб. {3}";
    private static final String QR_CODE_TEMPLATE_INN = "|PayeeINN={0}";
    private static final String QR_CODE_TEMPLATE_KPP = "|KPP={0}";

    @Override
    @SuppressWarnings("unchecked")
    public void prepareContent(IExportService service,
                               InfExportDocument document, Map<String, Object> params) {
        prepareGoodsUnits(params);

        // Bank name and correspondent account come from the bank reference, while the account and
        // BIC are read from the document fields.
        final InfBank rcptBank = service.getBankInfoFromRef(document);
        final InfOrganization organization = service.getOrganization(document.getOwnerId());

        // VAT counts as included when at least one goods row has a non-null NDS_RATE. A missing
        // GOODS entry means no VAT, and the cast expects GOODS to be a list of maps.
        boolean includeNds = params.get("GOODS") != null &&
                ((List<Map<String, Object>>) params.get("GOODS")).stream().anyMatch(map -> {
                    if (map.get("NDS_RATE") != null) {
                        return true;
                    }
                    return false;
                });

        final String rcptName = organization.getName(); // данные о получателе берем из параметров участника
        final String rcptAccount = document.getValueByName("RCPT_ACCOUNT");
        final String rcptBankName = rcptBank.getName();
        final String rcptBankBic = document.getValueByName("RCPT_BANK_BIC");
        final String corrAccount = rcptBank.getBillCorr();
        final String billNumber = document.getValueByName("NUM_DOC");
        final String billDate = document.getValueByName("DATE_DOC");
        // A missing total becomes zero; any other value must parse as a BigDecimal.
        final BigDecimal totalSum = document.getValueByName("TOTAL_AMOUNT_WITH_NDS") == null ? BigDecimal.ZERO
                : new BigDecimal(document.getValueByName("TOTAL_AMOUNT_WITH_NDS"));
        // Kopecks are the total times 100 with the fraction dropped. For example, 1234.567 becomes
        // 123456.7 and then "123456".
        final String totalKopeconSum = totalSum.multiply(new BigDecimal(100)).toBigInteger().toString();
        // A missing VAT total prints as 0.00; otherwise the raw document string is used.
        final String totalVatSum = document.getValueByName("TOTAL_NDS_AMOUNT") == null ?
                "0.00"
                : document.getValueByName("TOTAL_NDS_AMOUNT");
        // For example, bill 7 with VAT rows and a VAT total of 250.00 yields "Оплата по счету №7
        // от <date> на сумму <sum> руб. в т.ч НДС - 250.00 руб.".
        final String specRcptVatStatusByFl = MessageFormat.format(QR_CODE_TEMPLATE_PURPOSE,
                billNumber,
                billDate,
                CurrencyExportUtils.getSbpSumFormatter().format(totalSum),
                includeNds ? "в т.ч НДС - " + totalVatSum + " руб." : "НДС не облагается");
        final String rcptInn = (String) organization.getAttribute("INN");
        final String rcptKpp = (String) organization.getAttribute("KPP");
        final String qrCodeText = createQrCodeText(rcptName, rcptAccount, rcptBankName,
                rcptBankBic, corrAccount, totalKopeconSum,
                specRcptVatStatusByFl, rcptInn, rcptKpp);

        // The service's boss name has priority for CLIENT_NAME, and the organization FIO attribute
        // is used only when it is null.
        final String bossFullName = service.getBossFullName();
        params.put("RCPT_NAME", rcptName);
        params.put("RCPT_ADDRESS", organization.getAttribute("ADDRESS"));
        params.put("RCPT_BANK_NAME", rcptBankName);
        params.put("RCPT_INN", rcptInn);
        params.put("RCPT_KPP", rcptKpp);
        params.put("CORR_ACCOUNT", corrAccount);
        params.put("CLIENT_NAME", bossFullName != null ? bossFullName : organization.getAttribute("FIO"));
        params.put("QR_CODE_TEXT", qrCodeText);
    }

    @SuppressWarnings("unchecked")
    private void prepareGoodsUnits(Map<String, Object> params) {
        Object goodsObject = params.get("GOODS");
        if (!(goodsObject instanceof List)) {
            return;
        }
        //заменяем у всех полей UNIT степени на html sup теги
        final List<Map<String, Object>> goods = (List<Map<String, Object>>) goodsObject;
        goods.forEach(good -> good.replace("UNIT", SbpUtils.toHtmlPower(good.get("UNIT"))));
    }

    private String createQrCodeText(String rcptName, String rcptAccount, String rcptBankName,
                                    String rcptBankBic, String corrAccount, String totalKopeconSum,
                                    String specRcptVatStatusByFl, String rcptInn, String rcptKpp) {
        // INN and KPP are added only when not blank. For example, with an INN and a blank KPP the
        // text ends with "|PayeeINN=<inn>" and has no KPP field.
        String serviceData = QR_CODE_SERVICE_DATA;
        String mainData = MessageFormat.format(QR_CODE_TEMPLATE, rcptName, rcptAccount, rcptBankName, rcptBankBic, corrAccount,
                totalKopeconSum, specRcptVatStatusByFl,
                Util.isNotBlank(rcptInn) ? MessageFormat.format(QR_CODE_TEMPLATE_INN, rcptInn) : "",
                Util.isNotBlank(rcptKpp) ? MessageFormat.format(QR_CODE_TEMPLATE_KPP, rcptKpp) : "");
        String result = serviceData + mainData;
        return result;
    }
}
