/*
 * Turns export requests into ExportResponse values. Each package-private method parses the
 * request's data payload with OfflineUtils.parseObject into its typed model and logs selected
 * fields through the shared ServiceLogger. It then either hands off to a dedicated exporter class
 * or, for the two rate lists, drives an OfflinePrinter straight into a gzip temp file. The two
 * DAOs and the logger are fixed at construction and shared by every call, while exporters are
 * created fresh per call. Caught failures are rethrown as SinkerException with code 4 and a
 * message naming the export kind.
 */
package com.melrinia.sinker.services.impl.export;

import __.px;

import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.Printer;
import com.melrinia.ibank.print.thesaurus.BankCurrencyRatePrintContainer;
import com.melrinia.ibank.print.thesaurus.ThesaurusPrintContainer;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportDocuments;
import com.melrinia.sinker.export.ExportPaymentList;
import com.melrinia.sinker.export.ExportReport;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.export.opers.ExportOperationDocuments;
import com.melrinia.sinker.export.opers.ExportOperationDocumentsZip;
import com.melrinia.sinker.export.opers.ExportOperations;
import com.melrinia.sinker.export.salary.ExportSalaryRegistry;
import com.melrinia.sinker.print.OfflinePrinter;
import com.melrinia.sinker.services.impl.export.model.BankCurrencyRateExportData;
import com.melrinia.sinker.services.impl.export.model.BankCurrencyRateExportRequest;
import com.melrinia.sinker.services.impl.export.model.DocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportData;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportRequest;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.services.impl.export.model.ReportExportRequest;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportData;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportRequest;
import com.melrinia.sinker.services.impl.export.model.StatementExportRequest;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportData;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

class ExportServiceHelper {
    /**
     * Both DAOs share the IVelnovioDao type, so the compiler cannot catch them being swapped. Each
     * exporter call below passes clientDao and iBankDao in the position its own signature expects,
     * and that position differs between exporters.
     */
    private final IVelnovioDao iBankDao;
    private final IVelnovioDao clientDao;
    private final ServiceLogger sLogger;

    /**
     * The references are kept as given, with no null checks. A null DAO or logger surfaces only
     * when an export method uses it, and is wrapped as SinkerException only in the methods that
     * catch Exception.
     */
    ExportServiceHelper(final IVelnovioDao iBankDao,
                        final IVelnovioDao clientDao,
                        final ServiceLogger sLogger) {
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
        this.sLogger = sLogger;
    }

    ExportResponse exportDocuments(final DocumentExportRequest request) throws SinkerException {
        try {
            // The payload is an array of ExportRequest and its length is what gets logged. A null
            // result would fail on data.length and land in the catch below.
            final ExportRequest[] data = OfflineUtils.parseObject(request.getData(), ExportRequest[].class);
            sLogger.params(
                    request.getExportType(),
                    request.getLocale(),
                    request.isPrint(),
                    data.length,
                    request.getFilterId());
            return new ExportDocuments().doExport(clientDao, iBankDao, request.getExportType(), data, sLogger);
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте документа(ов)", e);
        }
    }

    ExportResponse exportReport(final ReportExportRequest request) throws SinkerException {
        try {
            final ReportExportData data = OfflineUtils.parseObject(request.getData(), ReportExportData.class);
            sLogger.params(data.getReportType());
            // ExportReport takes the data first and the DAOs last, unlike the other exporters,
            // which take the DAOs first.
            return new ExportReport().doExport(data, request.getExportType(), clientDao, iBankDao);
        } catch (Exception e) {
            throw new SinkerException(4, "Ошибка при экспорте отчета", e);
        }
    }

    /**
     * Both entry points share one body and differ only in the exporter instance passed in.
     */
    ExportResponse exportOperationDocument(final OperationDocumentExportRequest request) throws SinkerException {
        return exportOperationDocument(request, new ExportOperationDocuments());
    }

    ExportResponse exportOperationDocumentZip(final OperationDocumentExportRequest request) throws SinkerException {
        // ExportOperationDocumentsZip is accepted where ExportOperationDocuments is expected, so
        // it is that type or a subtype, and its doExport is the one that runs.
        return exportOperationDocument(request, new ExportOperationDocumentsZip());
    }

    private ExportResponse exportOperationDocument(final OperationDocumentExportRequest request,
                                                   final ExportOperationDocuments exportOperationDocuments) throws SinkerException {
        try {
            final OperationDocumentExportData data =
                    OfflineUtils.parseObject(request.getData(), OperationDocumentExportData.class);
            // A null operations list logs a count of 0 instead of failing. The exporter still
            // receives the data with the list left null.
            sLogger.params(data.getAccountId(), data.isExternal(),
                    data.getOperations() == null? 0: data.getOperations().size());
            return exportOperationDocuments.doExport(clientDao, iBankDao, request.getExportType(), data);
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте документов из выписки", e);
        }
    }

    ExportResponse exportPaymentList(final PaymentListExportRequest request) throws SinkerException {
        try {
            final PaymentListExportData data = OfflineUtils.parseObject(request.getData(), PaymentListExportData.class);
            sLogger.params(data.getTitle(), data.getStatuses(), data.getDocIds(), data.getBeginDate(), data.getEndDate(), data.isFilteredByExecuteDate(), data.getSortedFields());
            // Only clientDao is passed, so this export does not use iBankDao.
            return new ExportPaymentList().doExport(clientDao, data, request.getExportType());
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте реестра платежных поручений", e);
        }
    }

    ExportResponse exportSalaryRegistry(final SalaryRegistryExportRequest request) throws SinkerException, px {
        try {
            final SalaryRegistryExportData data = OfflineUtils.parseObject(request.getData(), SalaryRegistryExportData.class);
            // The docType check runs before logging, so a request missing docType is never logged.
            // Its IllegalArgumentException is not an IOException, so the narrow catch below lets
            // it reach the caller unwrapped, as it does px and other runtime exceptions.
            if (data.getDocType() == null) {
                throw new IllegalArgumentException("Отсутствует параметр запроса 'docType'");
            }
            sLogger.params(data.getDocType(), data.getStatuses(), data.getDocIds(), data.getBeginDate(), data.getEndDate());
            return new ExportSalaryRegistry().doExport(clientDao, iBankDao, request.getExportType(), data, sLogger);
        } catch (IOException e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте реестра документов зарплатного проекта", e);
        }
    }

    ExportResponse exportOperations(final StatementExportRequest request) throws SinkerException {
        try {
            final OperationsRequest operationsRequest = OfflineUtils.parseObject(request.getData(), OperationsRequest.class);
            // Parameters are logged before validate(), so rejected requests are still logged.
            sLogger.params(operationsRequest.accountId, operationsRequest.external, operationsRequest.beginDate, operationsRequest.endDate);
            // Only IOException is wrapped below, so anything else thrown by validate() or the
            // exporter passes through as thrown.
            operationsRequest.validate();
            return new ExportOperations().doExport(sLogger, clientDao, iBankDao, request.getExportType(), operationsRequest);
        } catch (IOException e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте выписки", e);
        }
    }

    ExportResponse exportThesaurus(final ThesaurusExportRequest request) throws SinkerException {
        try {
            final ThesaurusExportData data = OfflineUtils.parseObject(request.getData(), ThesaurusExportData.class);
            sLogger.params(data.getThesaurusType());
            // Only the file's name, not its path, goes into the response.
            final File file = ExportUtils.createTempGzipFile();
            try (final OutputStream stream = new GZIPOutputStream(new FileOutputStream(file))) {
                final OutputFormat format = new OutputFormat(request.getExportType(), stream);
                final Printer printer = new OfflinePrinter(clientDao, iBankDao, format);
                printer.addPrintContainer(new ThesaurusPrintContainer(data.getThesaurusType(), data.getFieldValues(),
                        data.getSortedFields()));
                // print() writes the thesaurus in the requested format through the gzip stream,
                // and flush() then pushes buffered bytes to the file.
                printer.print();
                stream.flush();
                // The title takes the "rate_date" entry of the field values; without it the title
                // has no date. Landscape is read from the format only after print(), so it reflects
                // the format's state at that point.
                final String rateDate = data.getFieldValues().get("rate_date");
                // The return value is evaluated inside the try-with-resources block. close(),
                // which finishes the gzip data, therefore runs only after makeExportResponse has
                // returned.
                return ExportDocumentUtils.makeExportResponse(request.getExportType(), file.getName(),
                        rateDate == null ? "Курсы валют ЦБ" : MessageFormat.format("Курсы валют ЦБ за {0}", rateDate),
                        format.isLandscape());
            }
        } catch (Exception e) {
            throw new SinkerException(4,
                    "Ошибка при экспорте справочника", e);
        }
    }

    ExportResponse exportBankCurrencyRate(final BankCurrencyRateExportRequest request) throws SinkerException {
        try {
            final BankCurrencyRateExportData data = OfflineUtils.parseObject(request.getData(), BankCurrencyRateExportData.class);
            sLogger.params(data.getClientId(), data.getBranchId(), data.getDate());
            // Same flow as the thesaurus export: a temp gzip file, an OfflinePrinter with one
            // container, then a response built from the file name.
            final File file = ExportUtils.createTempGzipFile();
            try (final OutputStream stream = new GZIPOutputStream(new FileOutputStream(file))) {
                // The OutputFormat is built inline because nothing is read from it afterwards, and
                // landscape is passed as false instead.
                final Printer printer = new OfflinePrinter(clientDao, iBankDao, new OutputFormat(request.getExportType(), stream));
                printer.addPrintContainer(new BankCurrencyRatePrintContainer(data.getClientId(), data.getBranchId(), data.getDate()));
                printer.print();
                stream.flush();
                return ExportDocumentUtils.makeExportResponse(request.getExportType(), file.getName(),
                        MessageFormat.format("Курсы валют на {0}", DateUtils.formatDate(data.getDate())), false);
            }
        } catch (Exception e) {
            // As in the thesaurus export, every exception is wrapped, here with a message naming
            // the bank currency rate list.
            throw new SinkerException(4,
                    "Ошибка при экспорте справочника банковских курсов валют", e);
        }
    }
}
