package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Optional;

/**
 * Подготовщик данных из порции бизнес-данных для печатных форм документов
 * "Документы по контролю за операциями по счетам в иностранной валюте".
 */
public class CurrencyMonitoringContentPreparer implements IBankDataContentPreparer {

	/** Параметр. Возможность использования в документах графы "Дата возврата предоплаты". */
	private static final String ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";

	/**
	 * A fresh SimpleDateFormat is made on each call because that class is not thread-safe. All
	 * dates on the form share its day.month.year pattern.
	 */
	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

		// Получаем историю документа
		InfHistory history = bufData.getHistory();

		// Which status counts as adoption comes from the property named by getSignStatusProperty,
		// so subclasses can point it at their own setting.
		InfStatus adoptedStatus = docExportService.getStatusByProperty(getSignStatusProperty(), null);

		params.put("ADVANCE_RETURN_DATE_ENABLE", docExportService.getBooleanSystemProperty(ADVANCE_RETURN_DATE_ENABLE, true));
		// Both dates are null when the status was not reached in the last history cycle.
		params.put("SUBMISSION_DATE", getDate(history, InfStatus.ST_READY, dateFormat));
		params.put("ADOPTION_DATE", getDate(history, adoptedStatus, dateFormat));

		// The subclass hook runs after the common keys are set, so it can read or replace them. It
		// runs before the stamp step, which writes only the stamp keys.
		prepareSpecificData(docExportService, bufData, params);

		// Для отметки в штампе
		collectDataForStamp(docExportService, params, bufData, adoptedStatus, dateFormat);
	}

	/**
	 * Currency monitoring documents are always prepared, whatever their data.
	 */
	@Override
	public boolean isNeededToPrepare(IExportService docExportService, InfExportDocument bufData) {
		return true;
	}

	/**
	 * Получение имени системного свойства, задающего статус принятия документа банком.
	 *
	 * @return имя системного свойства, задающего статус принятия документа банком
	 */
	String getSignStatusProperty() {
		// Default adoption-status property. Subclasses override it to use their own.
		return "documents.cur_monitoring.bank_acceptance_state";
	}

	/**
	 * Подготовка специфичных вида документа данных.
	 *
	 * @param docExportService интерфейс доступа к данным экспорта документов
	 * @param bufData порция бизнес-данных
	 * @param params данные для шаблона печатной формы
     */
	void prepareSpecificData(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {}

	/**
	 * Сбор данных для штампов над реквизитами и на оборотной стороне.
	 *
	 * @param docExportService интерфейс доступа к данным экспорта документов
	 * @param params данные для шаблона печатной формы
	 * @param bufData порция бизнес-данных
	 * @param adoptStage статус принятия документа банком
	 * @param dateFormat формат даты, используемый в методе
	 */
	private void collectDataForStamp(IExportService docExportService, Map<String, Object> params, InfExportDocument bufData,
									 InfStatus adoptStage, SimpleDateFormat dateFormat) {
		InfHistory history = bufData.getHistory();
		InfStatus stateCode = bufData.getStateCode();
		// Without a history record for the current state, no stamp keys are written at all.
		InfHistoryRecord record = history.getStateChangeRecord(stateCode);

		if (record == null) {
			return;
		}

		// Ready, on-execute and accepted documents share one stamp. It reads "accepted" only once
		// the adoption status appears in the last history cycle, otherwise "sent to bank".
		if(InfStatus.oneOf(stateCode, InfStatus.ST_READY, InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED)){
			String adoptionDate = getDate(history, adoptStage, dateFormat);
			if (Util.isEmpty(adoptionDate)) {
				params.put("STAMP_STATUS", StampStatus.SENT_TO_BANK);
				Optional.ofNullable(params.get("SUBMISSION_DATE")).ifPresent(date -> params.put("STAMP_DATE", date));
			} else {
				params.put("STAMP_STATUS", StampStatus.ACCEPTED);
				params.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, stateCode));
				params.put("OPER_KEY", record.getKeyId());
				// The accepted stamp falls back to the submission date when no adoption date was
				// found.
				params.put("STAMP_DATE", params.get("ADOPTION_DATE") == null ? params.get("SUBMISSION_DATE")
																			 : params.get("ADOPTION_DATE"));
			}
		}
		if (InfStatus.ST_EXECUTED == stateCode) {
			params.put("STAMP_STATUS", StampStatus.EXECUTED);
			// The executed date comes from HistoryUtils, not from the state-change record, and is
			// written both as EXECUTED_DATE and as the stamp date.
			String executedDate = dateFormat.format(HistoryUtils.getExecutedDate(bufData, docExportService));
			params.put("EXECUTED_DATE", executedDate);
			params.put("STAMP_DATE", executedDate);
			params.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, stateCode));
			params.put("OPER_KEY", record.getKeyId());
		}
		// For both rejected states the date is taken from the ST_REJECTED transition, so a later
		// deletion does not move it. No OPER_KEY is set for rejections.
		if (InfStatus.ST_REJECTED == stateCode || InfStatus.ST_DELETED_AFTER_REJECT == stateCode) {
			params.put("STAMP_STATUS", StampStatus.REJECTED);
			String rejectDate = getDate(history, InfStatus.ST_REJECTED, dateFormat);
			params.put("DOCUMENT_REJECT_DATE", rejectDate);
			params.put("STAMP_DATE", rejectDate);
			params.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, stateCode));
		}
	}

	/**
	 * Получение даты перевода документа в переданное состояние, либо null, если таковой не было.
	 *
	 * @param history история документа
	 * @param status {@link InfStatus статус}, у которого необходимо вернуть дату перевода в него
	 * @param dateFormat формат даты, используемый в методе
	 * @return дату перевода документа в {@code status}, либо null, если таковой не было
	 */
	private String getDate(InfHistory history, InfStatus status, SimpleDateFormat dateFormat) {
		// Only the last history cycle is searched, so an earlier transition into the same status
		// is ignored.
		InfHistoryRecord record = history.getStateChangeRecordInLastCycle(status);
		return record == null
				? null
				: dateFormat.format(record.getActionTime());
	}

	/**
	 * Получение ФИО пользователя перевода документа в переданное состояние.
	 *
	 * @param history история документа
	 * @param status {@link InfStatus статус}, у которого необходимо вернуть ФИО ответственного
	 * @return ФИО пользователя перевода документа в {@code status}
	 */
	private String getOwnerKeyInf(InfHistory history, InfStatus status) {
		return  history.getStateChangeRecordInLastCycle(status).getSubjectName();
	}
}
