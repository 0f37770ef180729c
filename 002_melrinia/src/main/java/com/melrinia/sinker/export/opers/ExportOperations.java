/*
 * Exports an account statement for a period as a gzip-compressed report file, titled with the
 * account number and the request's begin and end dates. The account number comes from the external
 * or the internal account table, depending on the request flag, and the rows come from
 * OperationPrintHandler.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.operation.OperationPrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

public class ExportOperations {
	public ExportResponse doExport(ServiceLogger log, IVelnovioDao clientDao, IVelnovioDao ibankDao, ExporterType exporterType, OperationsRequest request) throws SinkerException {
		try {
			String accountAtrr;
			if (request.external) {
				// External ids are looked up as long values and internal ids as int values; a
				// missing account throws, and the catch below wraps that like any other failure.
				ExtAccountsInfo extAccountsInfo = clientDao.findExtAccountsInfo(request.accountId.longValue());
				if (extAccountsInfo == null) {
					throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
				}
				accountAtrr = extAccountsInfo.getStringValue("ACCOUNT");
			} else {
				AccountInfo accountInfo = clientDao.findAccount(request.accountId.intValue());
				if (accountInfo == null) {
					throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
				}
				accountAtrr = accountInfo.account;
			}
			File tempGzipFile = AppStore.currentAppStore().createTempGzipFile();
			try (OutputStream outputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tempGzipFile)))) {
				// The begin and end dates are inserted as given by the request, through
				// MessageFormat.
				String title = MessageFormat.format("Выписка по счету N {0} за период с {1} по {2}", accountAtrr, request.beginDate, request.endDate);
				MelriniaExporter melriniaExporter = ExportUtils.getMelriniaExporter(exporterType, outputStream, title);
				melriniaExporter.setInput(new OperationPrintHandler(clientDao, ibankDao, log, request)).exportReport();
				outputStream.flush();
				return ExportDocumentUtils.makeExportResponse(exporterType, tempGzipFile.getName(), title, melriniaExporter.isLandscape());
			}
		} catch (Exception e) {
			throw new SinkerException(4, "Ошибка при экспорте выписки", e);
		}
	}
}
