/*
 * Serves POST endpoints under /export for documents, reports, statement operations, payment and
 * salary registries, reference books and bank currency rates. Most handlers take the "ibank_dao"
 * and "client_dao" DAOs, a ServiceLogger and a request bean marked @NotNull and @Valid. They
 * create a new ExportServiceHelper for each call and return its ExportResponse. The two /machine
 * endpoints skip the helper and the logger: they call dedicated exporter classes directly with
 * both DAOs and return their own response types.
 */
package com.melrinia.sinker.services.impl.export;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.export.model.BankCurrencyRateExportRequest;
import com.melrinia.sinker.services.impl.export.model.DocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportRequest;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportRequest;
import com.melrinia.sinker.services.impl.export.model.ReportExportRequest;
import com.melrinia.sinker.services.impl.export.model.SalaryRegistryExportRequest;
import com.melrinia.sinker.services.impl.export.model.StatementExportRequest;
import com.melrinia.sinker.services.impl.export.model.ThesaurusExportRequest;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

/**
 * Сервис выгрузки различных данных из системы удаленного банка
 */
@Path("/export")
public class ExportService implements IService {

    @POST
    @Path("/document")
    @ServiceMessage(
            message = "Экспорт документов",
            params = "[тип_экспорта={0}, локаль={1}, признак_печати={2}, количество_документов={3}, идентификатор_фильтра={4}]"
    )
    public ExportResponse exportDocuments(
        @Context("ibank_dao") IVelnovioDao ibankDao,
        @Context("client_dao") IVelnovioDao clientDao,
        @Context ServiceLogger logger,
        @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam DocumentExportRequest request
    ) throws SinkerException {
        // This method logs nothing itself; the logger goes to the helper, which is therefore the
        // only place the five params placeholders of the template can be filled.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportDocuments(request);
    }

    @POST
    @Path("/report")
    @ServiceMessage(
        message = "Экспорт отчета",
        params = "[тип_отчета={0}]"
    )
    public ExportResponse exportReport(
        @Context("ibank_dao") IVelnovioDao ibankDao,
        @Context("client_dao") IVelnovioDao clientDao,
        @Context ServiceLogger logger,
        @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ReportExportRequest request
    ) throws SinkerException {
        // Same delegation pattern; {0} of the template holds the report type.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportReport(request);
    }

    @POST
    @Path("/operationDocument")
    @ServiceMessage(
            message = "Экспорт документов из выписки",
            params = "[id счета={0}, внешний счет={1}, количество документов={2}]"
    )
    public ExportResponse exportOperationDocument(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam OperationDocumentExportRequest request
    ) throws SinkerException {

        // /operationDocument and /operationDocumentZip take the same request type and message
        // template and differ only in which helper method they call.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportOperationDocument(request);
    }

    @POST
    @Path("/operationDocumentZip")
    @ServiceMessage(
            message = "Экспорт документов из выписки",
            params = "[id счета={0}, внешний счет={1}, количество документов={2}]"
    )
    public ExportResponse exportOperationDocumentZip(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam OperationDocumentExportRequest request
    ) throws SinkerException {

        // Delegates to exportOperationDocumentZip; everything else matches the /operationDocument
        // handler.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportOperationDocumentZip(request);
    }

    @POST
    @Path("/paymentList")
    @ServiceMessage(
        message = "Экспорт реестра платежных поручений",
        params = "[заголовок={0}, статусы={1}, идентификаторы_документов={2}, начальная_дата={3}, конечная_дата={4}, " +
                 "признак_фильтра_по_дате_исполнения_документа={5}, сортировка={6}]"
    )
    public ExportResponse exportPaymentList(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam PaymentListExportRequest request
    ) throws SinkerException {

        // The params template is split over two concatenated literals and holds seven
        // placeholders, {0} through {6}; their values must come from the helper, since this method
        // does not log.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportPaymentList(request);
    }

    @POST
    @Path("/salaryRegistry")
    @ServiceMessage(
        message = "Экспорт реестра документов зарплатного проекта",
        params = "[тип_документов={0}, статусы_документов={1}, идентификаторы_документов={2}, " +
                 "дата_начала={3,date,dd.MM.yyyy}, дата_окончания={4,date,dd.MM.yyyy}]"
    )
    public ExportResponse exportSalaryRegistry(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam SalaryRegistryExportRequest request
    ) throws SinkerException, px {

        // This is the only handler here that declares px next to SinkerException, as the helper's
        // exportSalaryRegistry lets it through. In MessageFormat syntax, {3} and {4} are rendered
        // as day, month and four-digit year separated by dots, so those positions need Date
        // values.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportSalaryRegistry(request);
    }

    @POST
    @Path("/statement")
    @ServiceMessage(
            message = "Экспорт выписки",
            params = "[id_счета={0}, внешний_счет={1}, дата_начала={2,date,dd.MM.yyyy}, дата_окончания={3,date,dd.MM.yyyy}]"
    )
    public ExportResponse exportOperations(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam StatementExportRequest request
    ) throws SinkerException {

        // The /statement path maps to exportOperations; {2} and {3} use the same dd.MM.yyyy date
        // formatting.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportOperations(request);
    }

    @POST
    @Path("/thesaurus")
    @ServiceMessage(
            message = "Экспорт справочника",
            params = "[справочник={0}]"
    )
    public ExportResponse exportThesaurus(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ThesaurusExportRequest request
    ) throws SinkerException {

        // Delegates to exportThesaurus; {0} of the template names the reference book.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportThesaurus(request);
    }

    @POST
    @Path("/bankCurrencyRate")
    @ServiceMessage(
            message = "Экспорт справочника",
            params = "[справочник={0}]"
    )
    public ExportResponse exportBankCurrencyRate(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam BankCurrencyRateExportRequest request
    ) throws SinkerException {

        // Delegates to exportBankCurrencyRate with the same DAOs and logger.
        ExportServiceHelper helper = new ExportServiceHelper(ibankDao, clientDao, logger);

        return helper.exportBankCurrencyRate(request);
    }

    /**
     * Machine export of statement operations (1C, CSV, STF, XLSX, MULTICASH, IBANK2) into a zip
     * that GET_EXPORTED_FILE hands over by the returned fileId.
     */
    @POST
    @Path("/machine/operations")
    @ServiceMessage(message = "Машинный экспорт выписки")
    public com.melrinia.sinker.services.impl.export.model.MachineExportOpersResponse exportMachineOperations(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid
                    com.melrinia.sinker.services.impl.export.model.MachineExportOpersRequest request
    ) throws SinkerException {
        // No helper and no logger are involved; a new exporter is built for each call.
        try {
            // Unlike the letters exporter below, doExport here takes ibankDao first and clientDao
            // second.
            return new com.melrinia.sinker.export.opers.MachineExportOperations().doExport(ibankDao, clientDao, request);
        } catch (__.DaoException e) {
            // A DaoException is reported as SinkerException code 4 with the cause attached; other
            // exceptions pass through unchanged.
            throw new SinkerException(4, "Ошибка при экспорте выписки", e);
        }
    }

    /**
     * Machine export of letters (IBANK2 format with attachments) by document ids.
     */
    @POST
    @Path("/machine/letters")
    @ServiceMessage(message = "Машинный экспорт писем")
    public com.melrinia.sinker.services.impl.export.model.MachineExportLettersResponse exportMachineLetters(
            @Context("ibank_dao") IVelnovioDao ibankDao,
            @Context("client_dao") IVelnovioDao clientDao,
            @NotNull(message = "Отсутствует список документов") java.util.List<Long> docIds
    ) throws SinkerException {
        // The argument order is clientDao, then ibankDao, the reverse of the operations exporter;
        // both have type IVelnovioDao, so a swap would still compile. There is no try/catch, so
        // whatever doExport throws reaches the caller unchanged.
        return new com.melrinia.sinker.export.letters.MachineExportLetter().doExport(clientDao, ibankDao, docIds);
    }
}
