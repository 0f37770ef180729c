/*
 * Turns one operation record (a map of short string keys) and its organization, account and bank
 * data into the named parameters of a printed operation document. If the document has a related
 * export document, that document's map is copied into params and nothing else runs. Otherwise the
 * code fills payer and recipient details, with the sides swapped by whether the C amount is blank.
 * It then adds fields for the code returned by ExtractOperationCode.getOperationCode for the
 * operation's OC value and the account currency. Later puts overwrite earlier ones under the same
 * key, so the order of the blocks matters.
 */
package com.melrinia.ibank.print.operation_document;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.IUserInfoPreparer;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAccount;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.melrinia.ibank.print.DateExportUtils.parseDate;
import static com.melrinia.ibank.print.ExtractOperationCode.ACCREDITIV;
import static com.melrinia.ibank.print.ExtractOperationCode.BANK_ORDER;
import static com.melrinia.ibank.print.ExtractOperationCode.CASH_PAYMENT_DECLARATION;
import static com.melrinia.ibank.print.ExtractOperationCode.ENCASHED_CONTRACT;
import static com.melrinia.ibank.print.ExtractOperationCode.MEMORIAL_ORDER;
import static com.melrinia.ibank.print.ExtractOperationCode.PAYMENT;
import static com.melrinia.ibank.print.ExtractOperationCode.PAYMENT_ORDER;
import static com.melrinia.ibank.print.ExtractOperationCode.PAYMENT_REQUEST;
import static com.melrinia.ibank.print.Util.defaultString;
import static com.melrinia.ibank.print.Util.getNotBlank;
import static com.melrinia.ibank.print.Util.isBlank;
import static com.melrinia.ibank.print.Util.isNotBlank;
import static java.util.Arrays.asList;

public class OperationDocumentContentPreparer implements IUserInfoPreparer<OperationDocument> {

    @Override
    public void prepareContent(IExportService service,
                               OperationDocument document,
                               Map<String, Object> params) throws Exception {

        // A related document takes priority, so a document that has one never reaches the
        // operation-map parsing below.
        InfExportDocument infExportDocument = document.getRelatedDocument(service);
        if (infExportDocument != null) {
            params.putAll(infExportDocument.toMap());
            return;
        }

        InfOrganization organization = document.getOrganization();
        Map<String, String> operation = document.getOperation();
        InfAccount account = document.getAccountInfo();
        // Codes that get the tax and charge block, KPP and queue below; the other checks use their
        // own lists.
        List<ExtractOperationCode> operationWithAnnotation = Arrays.asList(ENCASHED_CONTRACT, MEMORIAL_ORDER,
                PAYMENT, PAYMENT_ORDER);

        String currDate = operation.get("DD");
        params.put("DATE_DOC", parseDate(currDate));
        params.put("NUM_DOC", operation.get("ND"));

        String partnerName = operation.get("UN");
        boolean partnerInfoExists = !isBlank(partnerName);
        if (!partnerInfoExists) { // при пустом UN берутся реквизиты организации
            partnerName = organization.getName();
        }

        // INN and KPP come from the same source as the name: the operation's UI/UKPP when UN is
        // filled, otherwise the organization's INN/KPP attributes.
        String partnerInn = partnerInfoExists ? operation.get("UI")
                : (String) organization.getAttribute("INN");
        String partnerKpp = partnerInfoExists ? operation.get("UKPP")
                : (String) organization.getAttribute("KPP");
        String partnerAcc = getNotBlank(operation.get("UA"), operation.get("AC"));

        // The bank lookup date uses DD through getNotBlank, with OD as the other candidate, and
        // the same date later drives formatConditionPayType.
        Date operationDate = parseDate(getNotBlank(currDate, operation.get("OD")));
        InfBank partnerBank = document.getBankInfo(service, operationDate);

        String partnerBankName = partnerBank.getName();
        String partnerBankBic = partnerBank.getBic();
        String partnerBankCorRs = partnerBank.getBillCorr();

        String amountValue = operation.get("C");
        // A blank C marks a credit: the amount is read from D, and the C-prefixed fields (CI, CN,
        // CA, CBN, CBB, CBA) become the recipient while the partner becomes the payer. Example: C
        // blank and D "150.00" gives AMOUNT 150.00 with the RCPT_ fields from the C keys; C "200"
        // gives AMOUNT 200 with the partner as recipient. If C is blank and D is null or not
        // numeric, the BigDecimal constructor throws.
        boolean isCreditOperation = isBlank(amountValue);
        BigDecimal amount = isCreditOperation ? new BigDecimal(operation.get("D")) : new BigDecimal(amountValue);
        params.put("AMOUNT", amount);
        params.put("RCPT_INN", isCreditOperation ? operation.get("CI") : partnerInn);
        params.put("RCPT_NAME", isCreditOperation ? operation.get("CN") : partnerName);
        params.put("RCPT_ACCOUNT", isCreditOperation ? operation.get("CA") : partnerAcc);
        params.put("RCPT_BANK_NAME", isCreditOperation ? operation.get("CBN") : partnerBankName);
        params.put("RCPT_BANK_BIC", isCreditOperation ? operation.get("CBB") : partnerBankBic);
        params.put("RCPT_BANK_ACC", isCreditOperation ? operation.get("CBA") : partnerBankCorRs);

        ExtractOperationCode operationCode = ExtractOperationCode.getOperationCode(operation.get("OC"),
                account.getCurrency());
        // Recipient KPP is printed for the annotation codes plus cash payment declarations and
        // bank orders, while payer-side KPP below is limited to the annotation codes.
        if (operationWithAnnotation.contains(operationCode)
                || (operationCode == CASH_PAYMENT_DECLARATION) || operationCode == BANK_ORDER) {
            params.put("RCPT_KPP", isCreditOperation ? operation.get("CKPP") : partnerKpp);
        }
        params.put("PAYER_INN", isCreditOperation ? partnerInn : operation.get("CI"));
        params.put("PAYER_NAME", isCreditOperation ? partnerName : operation.get("CN"));
        params.put("PAYER_ACCOUNT", isCreditOperation ? partnerAcc : operation.get("CA"));
        params.put("PAYER_BANK_NAME", isCreditOperation ? partnerBankName : operation.get("CBN"));
        params.put("PAYER_BANK_BIC", isCreditOperation ? partnerBankBic : operation.get("CBB"));
        params.put("PAYER_BANK_ACC", isCreditOperation ? partnerBankCorRs : operation.get("CBA"));

        if (operationWithAnnotation.contains(operationCode) ) {
            params.put("KPP", isCreditOperation ? partnerKpp : operation.get("CKPP"));
        }

        if (asList(PAYMENT, PAYMENT_ORDER, PAYMENT_REQUEST, ENCASHED_CONTRACT).contains(operationCode)) {
            params.put("REZ_FIELD", operation.get("RF"));
        }

        // Memorial orders get QUEUE and PAYMENT_DETAILS but none of the CHARGE_ fields.
        if (operationWithAnnotation.contains(operationCode) ) {
            if (operationCode != MEMORIAL_ORDER) {
                params.put("CHARGE_CREATOR", operation.get("CC"));
                params.put("CHARGE_BASIS", operation.get("CB"));
                params.put("CHARGE_TYPE", operation.get("CT"));
                params.put("CHARGE_NUM_DOC", operation.get("CND"));
                params.put("CHARGE_DATE_DOC", operation.get("CDD"));
                params.put("CHARGE_KBK", operation.get("CK"));
                params.put("CHARGE_OKATO", operation.get("CO"));
                params.put("CHARGE_PERIOD", operation.get("CP"));
            }
            params.put("QUEUE", operation.get("QUEUE"));
            params.put("PAYMENT_DETAILS", operation.get("NP"));
        }

        if (asList(PAYMENT, PAYMENT_ORDER, PAYMENT_REQUEST, ENCASHED_CONTRACT).contains(operationCode)) {
            params.put("CODE", operation.get("CODE"));
        }

        // Letters of credit are the only code without PAYMENT_TYPE.
        if (operationCode != ACCREDITIV) {
            params.put("PAYMENT_TYPE", operation.get("PT"));
        }

        params.put("CHARGE_OKATO", operation.get("CO"));

        // Values set here overwrite any set above under the same key, e.g. QUEUE for payment
        // requests and PAYMENT_DETAILS for cash payment declarations.
        switch (operationCode) {
            case CASH_PAYMENT_DECLARATION: {
                params.put("PAYMENT_DETAILS", operation.get("NP"));
                break;
            }
            case PAYMENT_REQUEST: {
                params.put("CONDITION_PAY", operation.get("CONDITION_PAY"));
                params.put("CONDITION_PAY_TYPE", formatConditionPayType(operation.get("CONDITION_PAY_TYPE"), operationDate));
                params.put("PAYMENT_REQUEST_DETAILS", operation.get("NP"));
                params.put("QUEUE", operation.get("QUEUE"));
                break;
            }
            case ACCREDITIV: {
                params.put("IS_ACC", true);
                params.put("TOVAR_NAME", operation.get("NP"));
                String acc40901 = isCreditOperation ? operation.get("CA") : partnerAcc;
                params.put("ACC_40901", defaultString(acc40901));
                break;
            }
            case PAYMENT_ORDER: {
                params.put("NUM_PARTIAL_PAY", operation.get("NPP"));
                params.put("PAY_DOC_CIPHER", operation.get("PDC"));
                params.put("PAY_DOC_NUM", operation.get("PDN"));
                params.put("PAY_DOC_DATE", parseDate(operation.get("PDD")));
                params.put("REMAINDER_SUM", operation.get("RS"));
                params.put("OPER_CONTENT", operation.get("OPER_CONTENT"));
                break;
            }
            case BANK_ORDER: {
                params.put("QUEUE", operation.get("QUEUE"));
                String rubVerbal = Util.currencySum2Verbal(service, new BigDecimal(operation.get("OPER_AMOUNT")),
                        account.getCurrency(), false);
                params.put("SUMM_VERBAL", rubVerbal);
                params.put("PAYMENT_DETAILS", operation.get("NP"));
                params.put("CURRENCY", account.getCurrency());
                // When RP is present the printed AMOUNT becomes the RP value, and the amount taken
                // from C or D moves to CURR_AMOUNT.
                String rpSum = operation.get("RP");
                if (isNotBlank(rpSum)) {
                    params.put("AMOUNT", new BigDecimal(rpSum));
                    params.put("CURR_AMOUNT", amount);
                }
                break;
            }
            case CASH_CHECK: {
                params.put("PAYMENT_DETAILS", operation.get("NP"));
                // далее общая обработка с мемориальным ордером
            }
            // Reached directly for memorial orders and by fall-through from the cash-check case,
            // so both print currency, the optional RP amount and the raw OC value.
            case MEMORIAL_ORDER: {
                params.put("CURRENCY", account.getCurrency());
                String operAmount = operation.get("RP");
                if (isNotBlank(operAmount)) {
                    params.put("RUR_OPER_AMOUNT", new BigDecimal(operAmount));
                }
                params.put("OPER_CODE", operation.get("OC"));
                break;
            }
            default: {
                break;
            }
        }

        // Only the first character of CODE_PURPOSE is printed.
        if (asList(PAYMENT, PAYMENT_ORDER).contains(operationCode) ) {
            String codePurpose = operation.get("CODE_PURPOSE");
            if (isNotBlank(codePurpose)) {
                params.put("CODE_PURPOSE", codePurpose.substring(0, 1));
            }
        }

        if (asList(PAYMENT_REQUEST, ENCASHED_CONTRACT).contains(operationCode) ) {
            params.put("INCOME_BANK_DATE", operation.get("IBD"));
        }

    }

    /**
     * Maps the CONDITION_PAY_TYPE code to printed text by the operation date, in three periods
     * split by two cutoff dates. An empty type gives an empty string in every period. A date equal
     * to the first cutoff falls in the middle period, and a date equal to the second falls in the
     * last.
     */
    private String formatConditionPayType(String type, Date operationDate) {
        if (Util.isEmpty(type)) {
            return "";
        }
        Date date29December2011 = parseDate("29.12.2011");
        // Before the first cutoff, "0" and "1" get two different captions.
        if (operationDate.before(date29December2011)) {
            switch (type) {
                case "0":
                    return "Без акцепта";
                case "1":
                    return "C акцептом";
                default:
                    return "";
            }
        } else if (operationDate.compareTo(date29December2011) >= 0 && operationDate.before(parseDate("01.04.2013"))) {

            // In the middle period, "0" and "1" print the same caption.
            switch (type) {
                case "0":
                case "1":
                    return "C акцептом";

                default:
                    return "";
            }
        } else {
            // From the second cutoff on, the code itself is printed for "1" and "2"; every other
            // value, "0" included, prints empty.
            switch (type) {
                case "1":
                case "2":
                    return type;
                default:
                    return "";
            }
        }
    }
}
