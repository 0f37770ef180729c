package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Класс-реализация интерфейса IPrintDataProvider
 * Обеспечивает работу с данными для подготовки печатных форм
 */
public class DocumentPrintDataProvider implements IPrintDataProvider<PersistentDocument> {

	/**
	 * Итератор для списка объектов ExportRequest
	 */
	private final Iterator<ExportRequest> exportRequests;
	/**
	 * Счетчик количества итераций
	 */
	private int currentIndex;
	/**
	 * Реализация интерфейса для работы с экспортируемыми данными
	 */
	private final IExportService exportService;
	/**
	 * Хэлпер для подготовки экспортируемых данных
	 */
	private final ExportHelper exportHelper;
	/**
	 * DAO-объект для Velnovio
	 */
	private final IVelnovioDao clientDao;

	/**
	 * Конструктор
	 *
	 * @param clientDao DAO-объект для Velnovio
	 * @param exportRequest список объектов ExportRequest
	 * @param exportHelper хэлпер для подготовки экспортируемых данных
	 * @param exportService реализация интерфейса для работы с экспортируемыми данными
	 */
	DocumentPrintDataProvider(IVelnovioDao clientDao, List<ExportRequest> exportRequest, ExportHelper exportHelper, IExportService exportService) {
		this.clientDao = clientDao;
		// The iterator is taken once, so the provider makes a single pass over the requests and
		// cannot be restarted.
		this.exportRequests = exportRequest.iterator();
		this.exportHelper = exportHelper;
		this.exportService = exportService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		return exportRequests.hasNext();
	}

    /**
     * Создает источник данных Jasper для переданного объекта
     * @param data объект, для которого нужно создать источник данных
     * @return подготовленный источник данных
     * @throws Exception
     */
	@Override
	public JRDataSource createJasperDataSource(PersistentDocument data) throws Exception {
		// Each document becomes one prepared map, so the data source has exactly one row.
		return new JRMapCollectionDataSource(Collections.singletonList(exportHelper.prepareContent(exportService, data)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCurrentIndex() {
		// Returns the value, then increments it: the first call gives 0 and the second gives 1.
		// Every call advances the counter, so call it once per document.
		return currentIndex++;
	}

	/**
	 * Получает следующий документ
	 * @return следующий документ
	 */
	@Override
	public PersistentDocument next() {
		// Throws NoSuchElementException once the requests are exhausted, so check hasNext first.
		ExportRequest exportRequest = exportRequests.next();

		try {
			// findDocument takes the id as a string.
			return clientDao.findDocument(String.valueOf(exportRequest.getId()));
		} catch (SinkerException ex) {
			// SinkerException is checked and next() cannot declare it, so it is wrapped unchecked
			// with the document id in the message.
			throw new RuntimeException("Ошибка при получении документа с идентификатором: " + exportRequest.getId(), ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception {
	}
}
