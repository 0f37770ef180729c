/*
 * Fills the report data map for an iBank stamp. The check method requires both service info in the
 * print settings and the document's own stamp flag. The fill method writes the general stamp
 * fields, then numbered fields for each signer in list order. Key info looked up by the signer's
 * key id decides which extra signer fields are added.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfSimpleSignInfo;

import java.util.Map;

/**
 * Генератор данных для штампа Ibank.
 *
 *   @see IBankStamp
 */
public class IBankStampPreparer implements IBankInfoPreparer<IBankStamp> {

    @Override
    public boolean isNeededToPrepare(IExportService exportService, IBankStamp contextObject) {
        // prepareContent does not repeat this check.
        return exportService.loadPrintSettings().isServiceInfo() && contextObject.isNeedPrepareIbankStamp();
    }

    /**
     * Заполнение данными штампа Ibank
     *
     * @param exportService   сервис генерации печатной формы
     * @param contextObject   документ, имеющий штамп Ibank
     * @param data            подготовленная Map для генератора отчетов
     * @throws Exception при ошибке подготовки данных
     */
    @Override
    public void prepareContent(IExportService exportService, IBankStamp contextObject, Map<String, Object> data)
            throws Exception {
        data.put("INFO", "true");
        data.put("CURRENT_TIME", TimeFormater.format(exportService.getCurrentTime()));
        data.put("CHECK_SIGNS_RES", contextObject.getSignRes(exportService));
        data.put("iBANK_SYSTEM_DATE", TimeFormater.format(contextObject.getSignTs(exportService)));
        data.put("DOC_ID", contextObject.getDocId());
        // Numbering starts at 1, so the first signer fills KEY_1, SIGNER_NAME_1 and so on.
        int signCount = 1;
        for (SignerInfo signerInfo : contextObject.getSigners(exportService)) {
            String keyId = signerInfo.getKeyId();
            data.put("KEY_"+signCount, keyId);
            // A key id that is not a decimal long throws NumberFormatException out of
            // prepareContent.
            KeyInfo keyInfo = exportService.getKeyInfo(Long.parseLong(keyId), signerInfo.getPrincipalType());
            String ownerFio = signerInfo.getOwnerFio();

            // The signer's own name wins, then the key owner's name; otherwise the entry is null.
            data.put("SIGNER_NAME_"+signCount, ownerFio != null ? ownerFio : keyInfo != null ? keyInfo.getOwnerFio() : null);
            if (keyInfo != null) {
                InfSimpleSignInfo infSimpleSignInfo;

                // A simple signature gets code and employee id instead of validity dates; without
                // key info neither is written.
                if ((infSimpleSignInfo = signerInfo.getSimpleSignInfo()) != null) {
                    data.put("CODE_"+signCount, infSimpleSignInfo .getCode());
                    data.put("EMP_ID_"+signCount, infSimpleSignInfo .getEmployeeId());
                } else {
                    data.put("VALIDITY_FROM_"+signCount, TimeFormater.format(keyInfo.getBeginDate()));
                    data.put("VALIDITY_TO_"+signCount, TimeFormater.format(keyInfo.getEndDate()));
                }
            }
            // печатается не более двух подписей, либо трех, если нужна третья подпись
            if (signCount++ >= (contextObject.isPrintThirdSignNeeded(exportService) ? 3 : 2)) {
                break;
            }
        }
    }

}
