/*
 * Copies the document's DESCRIPTION field into the print parameters, with each tab expanded to
 * four spaces before it is stored.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Формирует параметры отчета подтверждение сделки
 */
public class BargainConfirmationUserContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		String description = document.getValueByName("DESCRIPTION");
		// Заменяем табуляцию на пробелы
		description = description.replace("\t", "    ");
		params.put("DESCRIPTION", description);
	}

}
