/*
 * Adds bank-side parameters for a single operation document. The parameters depend on an operation
 * code resolved from OC and the account currency. Preparation is always requested. REF is set for
 * five codes, the executed date for three of them, and payment-only or request-specific fields
 * within those.
 */
package com.melrinia.ibank.print.operation_document;

import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.IBankInfoPreparer;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;

import java.util.Arrays;
import java.util.Map;

public class OperationDocumentBankContentPreparer implements IBankInfoPreparer<OperationDocument> {
    @Override
    public boolean isNeededToPrepare(IExportService service, OperationDocument printObject) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, OperationDocument printObject, Map<String, Object> params) throws Exception {
        Map<String, String> operation = printObject.getOperation();
        String operationDate = operation.get("OD");
        String cd = operation.get("CD");
        // CD wins when present; only a null CD falls back to OD, so an empty CD is kept as it is.
        String executedDate = cd == null ? operationDate : cd;
        ExtractOperationCode operationCode = ExtractOperationCode.getOperationCode(operation.get("OC"), printObject.getAccountInfo().getCurrency());

        // ACCREDITIV and PAYMENT_ORDER match only this outer list, so they get REF and nothing
        // else.
        if (Arrays.asList(ExtractOperationCode.PAYMENT, ExtractOperationCode.PAYMENT_REQUEST,
                ExtractOperationCode.ENCASHED_CONTRACT, ExtractOperationCode.ACCREDITIV, ExtractOperationCode.PAYMENT_ORDER).contains(operationCode)) {
            params.put("REF", operation.get("REF"));
            if (Arrays.asList(ExtractOperationCode.PAYMENT, ExtractOperationCode.PAYMENT_REQUEST, ExtractOperationCode.ENCASHED_CONTRACT).contains(operationCode)) {
                params.put("EXECUTED_DATE", executedDate);
                if (ExtractOperationCode.PAYMENT == operationCode) {
                    params.put("PAYMENT_BANK_ACCEPTANCE_DATA", operation.get("IBD"));
                    // A payment also gets the print-system-date setting, loaded from the service
                    // on each call.
                    params.put("PRINT_SYSTEM_DATE", service.loadPrintSettings().isPrintSystemDate());
                }
                if (Arrays.asList(ExtractOperationCode.PAYMENT_REQUEST, ExtractOperationCode.ENCASHED_CONTRACT).contains(operationCode)) {
                    // A blank C field means the payer's bank stamps. That gives OPER_TYPE "D" and
                    // IS_PAYER_BANK_STAMP "true"; otherwise "C" and "false". The flag is put in as
                    // a string, unlike PRINT_SYSTEM_DATE.
                    boolean isPayerBankStamp = Util.isBlank(operation.get("C"));
                    params.put("OPER_TYPE", isPayerBankStamp ? "D" : "C");
                    params.put("IS_PAYER_BANK_STAMP", String.valueOf(isPayerBankStamp));
                }
            }
        }
    }
}
