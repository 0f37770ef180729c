/*
 * Fills the order parameters for a cloud-key certificate. It adds the crypto provider name and key
 * parameter name resolved through the service, and the owner organization's OGRN, registration
 * date, KPP and telephone with fixed labels for the OGRN fields.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.Map;

/**
 * Параметры отчета заявки на изготовление сертификата ключа проверки электронной подписи Облачный ключ
 */
public class CertificateCloudEsOrderContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		params.put("CRYPTO_NAME", service.getCryptoName(document.getValueByName("CRYPTO_TYPE")));
		params.put("KEY_PARAM_NAME", service.getCryptoOID(document.getValueByName("KEY_PARAM_ID")));

		// The organization is looked up by the document owner id, and its attributes are read from
		// the returned object.
		final InfOrganization organization = service.getOrganization(document.getOwnerId());
		params.put("OGRN_LABEL", "ОГРН");
		params.put("OGRN_DATE_LABEL", "Дата внесения в ЕГРЮЛ (ЕГРИП)");
		params.put("OGRN", organization.getAttribute("OGRN"));
		params.put("OGRN_DATE", organization.getAttribute("OGRN_DATE"));
		params.put("KPP", organization.getAttribute("KPP"));
		params.put("TELEPHONE", organization.getAttribute("TELEPHONE"));

		// IDCARD_TYPE is read back from params, so it must be set before this preparer runs. When
		// its value is "Другой", IDCARD_OTHER replaces it; otherwise it is kept.
		params.put("IDCARD_TYPE", "Другой".equals(params.get("IDCARD_TYPE")) ? params.get("IDCARD_OTHER") : params.get("IDCARD_TYPE"));
	}

}
