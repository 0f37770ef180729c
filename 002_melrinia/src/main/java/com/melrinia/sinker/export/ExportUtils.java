package com.melrinia.sinker.export;

import __.Ff;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.util.JasperDocumentInfo;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.opers.DocumentsOpersExporterHelper;
import com.melrinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.type.OrientationEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Класс помощи экспорта
 */
public class ExportUtils {

	/**
	 * Список статусов документов, при которых печать/экспорт
	 * документа осуществляется со штампом банка
	 */
	private static final List<Status> BANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
			Status.DELIVERED_TO_CLIENT,
			Status.SUSPECT,
			Status.EXECUTED,
			Status.READY,
			Status.ON_EXECUTE,
			Status.ACCEPTED,
			Status.REJECTED,
			Status.IN_CATALOG,
			Status.STATUS_1001,
			Status.STATUS_1002,
			Status.DELETED_AFTER_REJECT);

	/**
	 * Список статусов документов, при которых печать/экспорт
	 * документа осуществляется с отметкой о загрузке в ИБ
	 */
	private static final List<Status> IBANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
			Status.DELIVERED_TO_CLIENT,
			Status.SUSPECT,
			Status.EXECUTED,
			Status.READY,
			Status.ON_EXECUTE,
			Status.ACCEPTED,
			Status.REJECTED,
			Status.IN_CATALOG,
			Status.SCHEDULED,
			Status.SCHEDULED_CANCELED,
			Status.SCHEDULED_EXECUTED,
			Status.STATUS_1001,
			Status.STATUS_1002,
			Status.ARCHIVED,
			Status.DELETED_AFTER_REJECT);

	private static final String EXPORT_TMP_PREFIX = "export";

    private static final List<InfStatus> SAVE_ACTION_STATUSES =  // статусы, соответствующие этапу сохранения поручения
            Collections.unmodifiableList(Arrays.asList(InfStatus.ST_NEW, InfStatus.ST_DRAFT, InfStatus.ST_ON_PREPARATION));

	/** Символы, запрещенные к использованию в файле */
	private static final char[] ILLEGAL_FILENAME_CHARACTERS = new char[] {
		'\\', '/', ':', '*', '?', '"', '<', '>', '|' };

	/** Символ, на который заменяются <code>ILLEGAL_FILENAME_CHARACTERS</code> */
	private static final char ILLEGAL_FILENAME_CHARACTER_REPLACEMENT = '-';

	/**
	 * Each of the nine characters \ / : * ? " < > | becomes '-', so "a/b:c" turns into "a-b-c".
	 * Length is preserved, and a null name throws.
	 */
	public static String replaceIllegalChars(String fileName) {
		String newFileName = fileName;
        for (char ch : ILLEGAL_FILENAME_CHARACTERS)
        	newFileName = newFileName.replace(ch, ILLEGAL_FILENAME_CHARACTER_REPLACEMENT);
        return newFileName;
	}

	/**
	 * Возвращает запись истории о последнем переходе в статус <code>stateCode</code>
	 * 
	 * @param infHistory история, в которой следует искать запись
	 * @param stateCode код статуса
	 * @return первая запись последней непрерывной серии записей со статусом <code>stateCode</code>
	 *         или <code>null</code>, если она не найдена.
	 */
	public static InfHistoryRecord getStateChangeRecordByStateCode(InfHistory infHistory, InfStatus stateCode) {
		InfHistoryRecord result = null;
		// идем от конца истории к началу
		List<InfHistoryRecord> records = infHistory.getRecordList();
		// Walking backwards, result is overwritten on every match, so it ends at the earliest
		// record of the latest unbroken run. For statuses A,B,B,A,B searched for B, index 4 is
		// kept and the A at index 3 stops the loop. For A,B,B, index 1 is returned.
		for (int historyCount = records.size() - 1; historyCount >= 0; historyCount--)
		{
			InfHistoryRecord currentRecord = records.get(historyCount);
			// This is a reference comparison of status constants.
			if (currentRecord.getStateCode() == stateCode)
				result = currentRecord;
			else if (result != null) {
				// серия записей с нужным статусом закончилась, дальше смотреть не стоит
				break;
			}
		}

		// Returns null for an empty history or when the status never occurs.
		return result;
	}

    /**
     * Вычисление даты перевода поручения
     *
     * @param history история
     * @param document контролируемое поручение
     * @return  дата перевода поручения
     */
    public static Date getExecutedDate(InfHistory history, PersistentDocument document) {
        Date executeDate = (Date) document.getTypedValue("EXECUTE_DATE");
        // Only payment documents with a filled EXECUTE_DATE skip the history lookup. Other types,
        // or a null date, fall through to the history.
        if ("doc/payment".equalsIgnoreCase(document.getType()) && executeDate != null) {
            // для платежных поручений дата исполнения хранится в явном поле
            return executeDate;
        } else {
            InfHistoryRecord stateRecord = getStateChangeRecordByStateCode(history, InfStatus.ST_EXECUTED);
            if (stateRecord == null) {
                // A document without an executed record is an unchecked failure, not a null
                // result.
                throw new RuntimeException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043d\u0430\u0439\u0442\u0438 \u0432 \u0438\u0441\u0442\u043e\u0440\u0438\u0438 \u0437\u0430\u043f\u0438\u0441\u044c \u043e \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0435 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430 \u0441 id"
                        + document.getExternalID());
            } else {
                String comment = stateRecord.getDescription();
                // The length check of at least 10 keeps the substring index non-negative. For a
                // 25-character comment, substring(15) takes characters 15 to 24.
                if (comment != null && comment.length() > 9) {
                    String dateStr = comment.substring(comment.length() - 10); // последние 10 символов - дата перевода
                    try {
                        // A new formatter is built on every call because SimpleDateFormat
                        // instances are not thread-safe.
                        return new SimpleDateFormat("dd.MM.yyyy").parse(dateStr);
                    } catch (ParseException e) {
                        // если дату не удалось распарсить, берем дату статуса
                    }
                }

                // If the comment is too short or does not parse as dd.MM.yyyy, the time of the
                // executed record is used.
                return stateRecord.getActionTime();
            }
        }
    }

	/**
	 * Получение даты системы ИБ через историю
	 * 
	 * @param infHistory история
	 * @return дата системы ИБ
	 */
	public static Date getPaymentIBankSystemDate(InfHistory infHistory) {
		return getIBankSystemDate(infHistory, true);
	}

	/**
	 * Получение даты системы ИБ через историю
	 * 
	 * @param infHistory история
	 * @return дата системы ИБ
	 */
	public static Date getIBankSystemDate(InfHistory infHistory) {
		return getIBankSystemDate(infHistory, false);
	}

	private static Date getIBankSystemDate(InfHistory infHistory, boolean isPaymentDoc) {
		Date ibSystemDate = null;
		// The lookup falls back in a fixed order: the receipt status for payments or READY
		// otherwise, then DELIVERED_TO_CLIENT, then SUSPECT.
		InfHistoryRecord stateRecord = getStateChangeRecordByStateCode(infHistory,
				isPaymentDoc ? getReceiptStatus() : InfStatus.ST_READY);

		// если не нашли запись истории с датой для штампа банка, ищем статус ST_DELIVERED_TO_CLIENT
		if (stateRecord == null)
			stateRecord = getStateChangeRecordByStateCode(infHistory, InfStatus.ST_DELIVERED_TO_CLIENT);

		// если и после этого не удалось найти подходящую дату изм. статуса, ищем переход в статус ST_SUSPECT
		if (stateRecord == null)
			stateRecord = getStateChangeRecordByStateCode(infHistory, InfStatus.ST_SUSPECT);

		if (stateRecord != null)
			ibSystemDate = stateRecord.getActionTime();

		// Returns null when none of the statuses appear in the history.
		return ibSystemDate;
	}

	/**
	 * Получение времени последнего сохранения платежного поручения через
	 * историю платежного поручения
	 * 
	 * @param infHistory история
	 * @return дата последнего сохранения поручения
	 */
	public static Date getLastSaveDate(InfHistory infHistory) {
		List<InfHistoryRecord> records = infHistory.getRecordList();

		// просматриваем историю с конца
		for (int historyCount = records.size() - 1; historyCount >= 0; historyCount--) {
			InfHistoryRecord currentRecord = records.get(historyCount);
			// Returns the most recent record in NEW, DRAFT or ON_PREPARATION, or null if the
			// document was never saved.
			if (SAVE_ACTION_STATUSES.contains(currentRecord.getStateCode()))
				return currentRecord.getActionTime();
		}

		return null;
	}

	/**
	 * Позвращает запись об изменении банковских реквизитов, действующих в момент
	 * <code>date</code>.
	 * 
	 * @param bik БИК банка, для которого ищутся изменения
	 * @return запись об изменении банковских реквизитов
	 */
	public static BanksDetailsHistory getBankHistoryItem(Long bik, Date date) {
		// The list is sorted ascending by DATE_TILL, so the first record whose end lies strictly
		// after date is the one in effect. A record ending exactly at date does not match.
		List<BanksDetailsHistory> records = getSortedBankHistoryItems(bik);
		if (records != null)
		{
			// ищем запись, которая отобразит данные, действующие на дату date
			for (BanksDetailsHistory curItem : records) {
				Date till = (Date) curItem.getValue("DATE_TILL");
				if (till.after(date)) {
					return curItem;
				}
			}
		}

		return null;
	}

	/**
	 * Получение истории изменений реквизитов банка, отсортированной по возрастанию DATE_TILL,
	 * или <code>null</code>, если история пуста
	 */
	public static List<BanksDetailsHistory> getSortedBankHistoryItems(Long bik) {
		List<BanksDetailsHistory> records = null;
		try {
				IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, Handler.getMainDatabase());
				records = dao.listBanksDetailsHistory(bik);
			// An empty history is reported as null, not as an empty list, and callers test for
			// null.
			if (records.isEmpty())
				return null;
			// This sorts the list returned by the DAO in place.
			Collections.sort(records,
					new Comparator<BanksDetailsHistory>() {
						@Override
						public int compare(BanksDetailsHistory o1,
								BanksDetailsHistory o2) {
							Date till1 = (Date) o1.getValue("DATE_TILL");
							Date till2 = (Date) o2.getValue("DATE_TILL");
							return till1.compareTo(till2);
						}
					});
		} catch (Ff e) {
			// DAO failures are rethrown unchecked with the cause attached.
			throw new RuntimeException(
					"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0438\u0441\u0442\u043e\u0440\u0438\u0438 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u043e\u0432 \u0431\u0430\u043d\u043a\u0430: ",
					e);
		}
		return records;
	}

	/**
	 * Возвращает параметры для jasper-печатной формы
	 * 
	 * @param classifierType тип классификатора
	 * @return параметры для jasper-печатной формы
	 */
	public static JasperDocumentInfo getJasperInfo(String classifierType, Map jasperDocs) {
		// Drops the first four characters of the type, so "doc/payment" becomes "payment". A type
		// shorter than four characters throws.
		String docType = classifierType.substring(4);

		// The map may lack an entry for classifierType only when custom print form settings exist;
		// the recall form is then null.
		Map classInfo = (Map)jasperDocs.get(classifierType);
		String entity;
		String form;
		// Print form settings override ENTITY and FORM from the map. The recall form always comes
		// from the map.
		if (isCustomPrintForm(docType)) {
			// если для этого типа есть настройки печатных форм, их подставляем
			entity = "custom_" + docType;
			form = "jr_" + docType;
		} else {
			entity = (String)classInfo.get("ENTITY");
			if (entity == null)
				entity = docType;
	
			form = (String)classInfo.get("FORM");
			if (form == null)
				form = "jr_" + docType;
		}
		String recallForm = classInfo != null ? (String)classInfo.get("RECALL-FORM") : null;

		return new JasperDocumentInfo(classifierType, entity, form, recallForm);
	}

	/**
	 * Получение даты отображения штампа банка для входящих поручений через
	 * историю платежного поручения
	 * 
	 * @param infHistory    история
	 * @param states    список статусов, поиск даты по которым необходимо производить.
	 *                  Выбирается первый из статусов, найденных в истории
	 */
	public static Date getIncomingDocumentBankDate(InfHistory infHistory, InfStatus... states) {
		// The order of states is the priority: the first state with a history record wins. With no
		// states given, null is returned.
		for (InfStatus state: states) {
			InfHistoryRecord stateRecord = getStateChangeRecordByStateCode(infHistory, state);
			if (stateRecord != null)
				return stateRecord.getActionTime();
		}
		return null;
	}

	/**
	 * Возвращает статус, используемый при выводе даты банковской поступки
	 * на печатную форму квитка
	 */
	private static InfStatus getReceiptStatus() {
		// Only the value ACCEPTED, in any case, switches to ST_ACCEPTED. A missing property or any
		// other value keeps ST_READY.
		InfStatus cmd = InfStatus.ST_READY;
		try {
			SystemProperty prop = SystemProperties
					.load("documents.payment.print_form.receipt_date_status");
			if (prop != null && "ACCEPTED".equalsIgnoreCase(prop.value))
				cmd = InfStatus.ST_ACCEPTED;
		} catch (Ff e) {
			throw new RuntimeException(
					"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430 "
							+ "'documents.payment.print_form.receipt_date_status'");
		}
		return cmd;
	}

	/**
	 * Проверяет можно ли печатать документ со статусом <code>status</code>
	 * на бланке банка
	 */
	public static boolean isBankStampAllowed(Status status) {
		return BANK_STAMP_ALLOWED_DOC_STATUSES.contains(status);
	}

	/**
	 * Проверяет можно ли печатать документ со статусом <code>status</code>
	 * с отметкой о загрузке в ИБ
	 */
	public static boolean isIBankStampAllowed(Status status) {
		// This list is wider than the bank stamp list: it adds the SCHEDULED statuses and
		// ARCHIVED.
		return IBANK_STAMP_ALLOWED_DOC_STATUSES.contains(status);
	}

	/**
	 * Возвращает значение свойства клиента, используемого в системе
	 * 
	 * @param propertyCode код свойства
	 */
	public static String getSystemProperty(IVelnovioDao dao, String propertyCode) {
		try {
			return dao.getClientProperty(propertyCode);
		} catch (Ff e) {
			throw new RuntimeException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430 "
					+ propertyCode, e);
		}
	}

	/**
	 * Возвращает значение свойства как строку со значением по умолчанию
	 */
	public static String getSystemProperty(IVelnovioDao dao, String propertyCode,
			String defValue) {
		String result = getSystemProperty(dao, propertyCode);
		// Only null falls back to defValue; an empty string is returned as is.
		if (result == null)
			return defValue;
		else
			return result;
	}

	/**
	 * Возвращает значение свойства как boolean со значением по умолчанию
	 * 
	 * @param propertyCode
	 * @param defValue
	 */
	public static boolean getBooleanSystemProperty(IVelnovioDao dao, String propertyCode,
			boolean defValue) {
		String result = getSystemProperty(dao, propertyCode);
		// Only "true" or "false", in any case, are recognised. null or any other text gives
		// defValue.
		if ("true".equalsIgnoreCase(result))
			return true;
		else if ("false".equalsIgnoreCase(result))
			return false;
		else
			return defValue;
	}

	/**
	 * Читает все оставшиеся байты из {@link InputStream}
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 16 KB chunks until end of stream. The stream is left open for the caller to
		// close.
		byte[] bytes = new byte[16 * 1024];
		for (int count; ((count = in.read(bytes, 0, bytes.length)) != -1);) {
			out.write(bytes, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Сохраняет созданный в результате построения отчета JasperPrint
	 * во временный файл с расширением tmp.gz
	 * 
	 * @param exporterType тип экспортера
	 * @param document      отчета, представленный как JasperPrint
	 * @param resourcePath путь к файлу с печатными формами
	 * @return имя временного файла с содержимым документа
	 */
	public static String exportToGzipFile(ExporterType exporterType, JasperPrint document, String resourcePath)
			throws Exception {
		return exportToGzipFile(exporterType, Collections.singletonList(document), resourcePath);
	}

	/**
	 * Сохраняет созданный в результате построения отчета List<JasperPrint> во
	 * временный файл с расширением tmp.gz
	 * 
	 * @param exporterType тип экспортера
	 * @param documents      отчета, представленный как List<JasperPrint>
	 * @param resourcePath путь к файлу с печатными формами
	 * @return имя временного файла с содержимым документа
	 */
	public static String exportToGzipFile(ExporterType exporterType, List<JasperPrint> documents, String resourcePath)
			throws Exception {
		File tempFile = createTempGzipFile();
		// Closing the GZIP stream writes its trailer, so the name is returned only after the try
		// block has closed the file.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(tempFile))) {
			getMelriniaExporter(exporterType, out, resourcePath)
				.setInput(documents)
				.exportReport();
			out.flush();
		}
		// Only the file name is returned, not the full path.
		return tempFile.getName();
	}

	/**
	 * Упаковывает операции и документы в zip архив.
	 *
	 * @param exporterType Тип сериализации
	 * @param exportOperations Список документов
	 * @return имя временного файла с архивом
	 */
	public static String exportToZipFile(ExporterType exporterType, List<DocumentsOpersExporterHelper.ExportOperation> exportOperations) throws Exception {
		File tempFile = createTempExportFile();
		// Entry names are encoded with getZipCharset, which is IBM866 when available and UTF-8
		// otherwise.
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tempFile), getZipCharset())){
			String format = "." + exporterType.getFileExtension();
			for(DocumentsOpersExporterHelper.ExportOperation exportOperation : exportOperations) {
				String fileName = exportOperation.getFileName();
				// Each operation becomes one entry named fileName plus the exporter extension.
				// ZipOutputStream rejects a repeated entry name with a ZipException.
				zipOut.putNextEntry(new ZipEntry(fileName + format));
				getMelriniaExporter(exporterType, zipOut, fileName)
						.setInput(exportOperation.getJasperPrint()).exportReport();
				// The entry is closed before the next one is started, while the zip stream itself
				// stays open for the remaining operations.
				zipOut.closeEntry();
			}
			return tempFile.getName();
		}
	}

	/**
	 * Сохраняет переданный текст во временный файл с расширением tmp.gz
	 *
	 * @param text текст
	 * @return имя временного файла с переданным текстом
	 */
	public static String writeToGzipFile(String text) throws IOException {
		File tempFile = createTempGzipFile();
		// The text is always written as UTF-8, whatever the platform default is.
		try (OutputStreamWriter out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(tempFile)), "UTF-8")) {
			out.write(text);
			out.flush();
		}
		return tempFile.getName();
	}

	/**
	 * Проверяет, имеется ли по данному коду классификатора печатная форма
	 * 
	 * @param docType код классификатора
	 */
	public static boolean hasDocumentPrintForm(String docType) {
		try {
			// A failure to load the jasper document map is only printed and reported as no print
			// form.
			if (isCustomPrintForm(docType) || ExportHelper.getJasperDocs().get(docType) != null)
				return true;
		} catch (SinkerException e) {
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Проверяет, есть ли настраиваемая форма для данного типа поручения
     *
     * @param docType код классификатора
     */
	private static boolean isCustomPrintForm(String docType) {
		try {
			PrintFormsSettings pfs = Handler.getIbankDao().findPrintFormsSettings(docType, 1);
			if (pfs != null)
				return true;
		} catch (Ff e) {
			// A lookup failure is printed and treated as having no custom form.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Создаёт временный файл для экспорта
	 *
	 * @return временный файл для экспорта
	 */
	public static File createTempExportFile() throws IOException {
		return AppStore.currentAppStore().getTempFile(EXPORT_TMP_PREFIX);
	}

	/**
	 * Создаёт временный файл для сохранения архива
	 *
	 * @return временный файл для сохранения архива
	 */
	public static File createTempGzipFile() {
		return AppStore.currentAppStore().createTempGzipFile();
	}

	/**
	 * Возвращает кодировку для записи данных в zip
	 *
	 * @return кодировку для записи данных в zip
	 */
	public static Charset getZipCharset() {
		try {
			// If IBM866 is unavailable, UTF-8 is used, and correctZipName then leaves names
			// unchanged.
			return Charset.forName("IBM866");
		} catch (UnsupportedCharsetException ex) {
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * Возвращает признак альбомной ориентации страницы у переданной печатной формы
	 *
	 * @param jasperPrint печатная форма
	 * @return <code>true</code>, если ориентация страницы альбомная,
	 *         иначе <code>false</code>
	 */
	public static boolean isLandscape(JasperPrint jasperPrint) {
		// A null form counts as not landscape.
		return jasperPrint != null && jasperPrint.getOrientationValue() == OrientationEnum.LANDSCAPE;
	}

	/**
	 * Возвращает признак альбомной ориентации страницы у первой печатной формы из вектора
	 *
	 * @param jasperPrints вектор печатных форм
	 * @return <code>true</code>, если ориентация страницы альбомная,
 	 *         иначе <code>false</code>
	 */
	public static boolean isLandscape(List<JasperPrint> jasperPrints) {
		// Only the first form decides; a null or empty list gives false.
		return jasperPrints != null &&
				!jasperPrints.isEmpty() &&
				isLandscape(jasperPrints.get(0));
	}

	/**
	 * Если выбранная кодировка не поддерживает один или несколько символов,
	 * заменяет их на заданный
	 *
	 * @param name имя
	 */
	public static String correctZipName(String name) {
		Charset zipCharset = getZipCharset();
		// UTF-8 can encode every character, so replacement with '-' is only needed for the 8-bit
		// charset. A null name is returned unchanged.
		if (name != null && !StandardCharsets.UTF_8.equals(zipCharset))
			return Utils.replaceUnsupportedCharsFor8BitCharset(name, zipCharset, '-');
		return name;

	}

	/**
	 * Возвращает настроенный бифитовский экспортер
	 * @param exporterType
	 * @param output
	 * @param resourcePath
	 * @return
	 */
	public static MelriniaExporter getMelriniaExporter(ExporterType exporterType, OutputStream output, String resourcePath) {
		MelriniaExporter melriniaExporter = new MelriniaExporter(exporterType);
		// The resource path is set as the exporter title.
		return melriniaExporter.setOutput(output).setTitle(resourcePath);
	}

	/**
	 * Возвращает название банка для бика банка <code>bik</code>.
	 */
	public static String getBankName(ClientInfoData cid, String bik, IVelnovioDao clientDao) {
		try {
			// The SWIFT directory is checked first. Client bank details are used only when it has
			// no entry for the BIK.
			RussianSWIFTInfo bankInfo = clientDao.loadRussianSwiftInfo(bik);
			if (bankInfo != null)
				return bankInfo.name;
		} catch (Ff e) {
			throw new RuntimeException(
					"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f \u0431\u0430\u043d\u043a\u0430", e);
		}
		Map<String, Object> bankDetails = cid.getBank(bik, "BIC");
		String result = (String) bankDetails.get("SHORT_NAME");
		// SHORT_NAME is preferred, and NAME_IBANK is used when it is null or empty.
		if (StringUtils.isNotEmpty(result))
			return result;
		else
			return (String) bankDetails.get("NAME_IBANK");
	}
}
