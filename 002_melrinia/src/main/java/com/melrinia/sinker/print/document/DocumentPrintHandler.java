package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.util.Arrays;

/**
 * Класс-реализация для обработки запросов на подготовку печатных форм документов
 */
public class DocumentPrintHandler extends AbstractOfflinePrintHandler<PersistentDocument> {

	private final ExportRequest[] exportRequest;
	private final ExportHelper exportHelper;

	/**
	 * Конструктор
	 *
	 * @param ibankDao DAO-объект банка
	 * @param clientDao DAO-объект клиента
	 * @param exportRequest массив объектов ExportRequest
	 * @param serviceLogger сервисный класс для работы с логгером
	 * @throws SinkerException
	 */
	public DocumentPrintHandler(IVelnovioDao ibankDao, IVelnovioDao clientDao, ExportRequest[] exportRequest, ServiceLogger serviceLogger) throws SinkerException {
		super(ibankDao, clientDao, serviceLogger);
		// The ExportHelper is built on the bank DAO, while documents are loaded through the client
		// DAO.
		this.exportHelper = new ExportHelper(ibankDao);

		// The array is kept as given and is re-wrapped for each data provider.
		this.exportRequest = exportRequest;
	}

	@Override
	protected IPrintDataProvider<PersistentDocument> getDataProvider() {
		// Each call returns a new provider, so every print pass starts at the first request with
		// its index at zero.
		return new DocumentPrintDataProvider(clientDao, Arrays.asList(exportRequest), exportHelper, exportService);
	}

	@Override
	protected AbstractPrintFormLoader<PersistentDocument> getPrintFormLoader() throws Exception {
		// A new loader is created per exporter type, and each loader fetches its own Jasper
		// document map.
		return new DocumentPrintFormLoader(clientDao, exportHelper, null);
	}

}
