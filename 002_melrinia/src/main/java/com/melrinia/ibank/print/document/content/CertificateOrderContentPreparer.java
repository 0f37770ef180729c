/*
 * Adds to a certificate order the names of the crypto type and key parameter, looked up through
 * exportService. It copies OGRN, OGRN date, KPP and phone of the organization found by the
 * document's owner id, and resolves the ID-card type. It reads IDCARD_TYPE and IDCARD_OTHER from
 * values filled earlier in the chain.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.Map;

public class CertificateOrderContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) {
        resultValues.put("CRYPTO_NAME", exportService.getCryptoName(doc.getValueByName("CRYPTO_TYPE")));
        resultValues.put("KEY_PARAM_NAME", exportService.getCryptoOID(doc.getValueByName("KEY_PARAM_ID")));
        // The organization is found by owner id; it must be non-null for the attribute reads
        // below.
        InfOrganization loadedDepartment = exportService.getOrganization(doc.getOwnerId());
        resultValues.put("OGRN", loadedDepartment.getAttribute("OGRN"));
        resultValues.put("OGRN_DATE", loadedDepartment.getAttribute("OGRN_DATE"));
        resultValues.put("KPP", loadedDepartment.getAttribute("KPP"));
        resultValues.put("TELEPHONE", loadedDepartment.getAttribute("TELEPHONE"));
        // "Другой" ("Other") swaps in IDCARD_OTHER; any other value, including null, is written
        // back as it was.
        resultValues.put("IDCARD_TYPE", "Другой".equals(resultValues.get("IDCARD_TYPE"))
                ? resultValues.get("IDCARD_OTHER")
                : resultValues.get("IDCARD_TYPE"));
    }
}
