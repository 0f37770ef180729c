/*
 * Puts the service-supplied recipient value under its field name, but only for documents that
 * already have that field set.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;

import java.util.Map;

/**
 * Получатель письма (у письма банка - отправитель) с филиалом и почтовым ящиком банка: "Банк; Филиал; Ящик".
 */
public class LetterUserContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		// The service picks both the field name and its value.
		final InfFieldPair recipient = service.loadRecipientInfo(document);
		// When the document returns null for that field, nothing is put; otherwise the service's
		// value is written under that name.
		if (document.getValueByName(recipient.getFieldName()) != null) {
			params.put(recipient.getFieldName(), recipient.getValue());
		}
	}
}
