package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.IBankInfoPreparer;
import com.melrinia.ibank.print.PreparerEngine;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.List;
import java.util.Map;

/**
 * Класс для подготовки данных возможных вариаций документов
 */
class DocumentPreparerEngine extends PreparerEngine {

	/**
	 * Конструктор класса.
	 *
	 * @param userPreparers {@link #userPreparers}
	 * @param bankPreparers {@link #bankPreparers}
	 */
	DocumentPreparerEngine(List<IUserDataContentPreparer> userPreparers, List<IBankInfoPreparer> bankPreparers) {
		super(userPreparers, bankPreparers, null);
	}

	/**
	 * Подготовка данных для отзыва перед построением документа.
	 *
	 * @param service       сервис экспорта
	 * @param currDocument  текущий документ для отзыва
	 * @param preparerData  обертка для подготовленных данных
	 */
	public void prepareRecall(IExportService service, InfExportDocument currDocument, PreparerData preparerData) {
		// Attachments already loaded on the document are used; otherwise they are fetched by
		// document id. Only the first attachment is read as the recalled content, so an empty list
		// fails at get(0).
		List<InfAttach> attachList = currDocument.getAttachments();
		// вложения не загружены в документ - загружаем их через сервис
		if (attachList == null) {
			attachList = service.loadAttachments(currDocument.getId());
		}
		Map<String, Object> recallDoc = service.loadAttachment(currDocument, attachList.get(0).getId());
		// Every user preparer must be an IUserDataContentPreparer, or the cast fails. They receive
		// the recall content before it is stored under "recall-data".
		userPreparers.forEach(p -> ((IUserDataContentPreparer) p).prepareRecallContent(service, currDocument, recallDoc));
		preparerData.getUserData().put("recall-data", recallDoc);
	}
}
