package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfBudgetCode;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfMMBankInvestment;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.document.data.InfTransitAccount;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host services that every content preparer receives. It also extends the bank, exception, log,
 * reference and system-property services, so one object carries everything a preparer calls.
 */
public interface IExportService extends IBankService, IExceptionService, ILogService, IRefsService, ISystemPropertiesService {
    /**
     * Получить текущее время
     * @return Текущее время
     */
    Date getCurrentTime();

    /**
     * Получить настройки печатных форм
     * @return Настройки печатных форм ({@link IPrintSettings})
     */
    IPrintSettings loadPrintSettings();

    /**
     * Получить организацию подразделения, которому принадлежит документ
     * @param doc Документ
     * @return Организация ({@link InfOrganization})
     */
    InfOrganization getOrganization(InfExportDocument doc);

    /**
     * Получить информацию по частичным платежам
     * @param filter Фильтр запроса частичных платежей
     * @return Список платежей
     */
    List<Map<String, String>> loadPartialPayInfo(Map<String, String> filter) throws Exception;

    /**
     * Требуется ли дополнить документ информацией по частичным платежам
     * @param doc Документ
     * @return {@code true} - требуется, иначе  - {@code false}
     */
    boolean needFillPartialPayInfo(InfExportDocument doc);

    /**
     *  Получаем информацию об акцепте документа
     * @param doc Документ
     * @return информация об акцепте.
     */
    Map<String, Object> getDocumentAcceptsInfo(InfExportDocument doc);

    /**
     * Требуется ли вывод информации о третьей подписи в печатной форме
     * @param doc Документ
     * @return {@code true} - требуется, иначе  - {@code false}
     */
    boolean isPrintThirdSignNeeded(InfExportDocument doc);

    /**
     * Получить текстовое представление статуса подписи документа
     * @param doc Документ
     * @return Строка описания статуса подписи
     */
    String getSignStatusDescription(InfExportDocument doc);

    /**
     * Loads attachments info.
     *
     * @param docId
     *            document id
     * @return attachments info
     */
    List<InfAttach> loadAttachments( final Long docId );
    /**
     * Загружает данные одного приложения к документу.
     *
     * @param doc
     *            документ
     * @param id
     *            идентификатор приложения
     * @return данные приложения
     */
    Map<String, Object> loadAttachment(final InfExportDocument doc, final long id);

    /**
     * Получить информацию по подписям клиента
     *
     * @param doc Документ
     * @return Карта с информацией
     */
    Map<String, Object> getAcceptsInfo(InfExportDocument doc);

    /**
     * Получить коды бюджетной классификации по REF_ID
     * @param refId ID
     * @return список кодов бюджетной классификации
     */
    List<InfBudgetCode> getBudgetCodesByRefId(final long refId);

    /**
     * Получение транзитного счета
     * @param targetBic - БИК банка, по которому находим транзитный счет
     * @param doc Документ
     * @return транзитный счет
     */
    InfTransitAccount findTransitAccount(final String targetBic, final InfExportDocument doc);

    /**
     * Получение клиента-получателя документа
     * @param doc Документ
     * @return Информация по клиенту
     */
    InfFieldPair loadRecipientInfo(final InfExportDocument doc);

    /**
     * Получение клиента-получателя документа
     * @param doc Информация о документе для печати
     * @param recall Информация об отзываемом документе
     * @return Информация по клиенту
     */
    InfFieldPair loadRecipientInfoForRecall(final InfExportDocument doc, final Map<String, Object> recall);

    /**
     * Takes no employer id, unlike the overload below.
     */
    boolean isBankEmployer();

    /**
     * Same question as above, asked for the given employer id.
     */
    boolean isBankEmployer(final int employerId);

    /**
     * Определить наименование владельца документа
     * @param doc Документ
     * @return Наименование владельца
     */
    String getDocumentOwnerName(InfExportDocument doc);

    /**
     * Takes the document id, not the document.
     */
    boolean getHideSalaryAmount(Long docId);

    /**
     * Partial-payment preparers treat a null result as "the document never reached this status"
     * and print nothing in that case.
     */
    InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus status);

    /**
     * Takes both the debit party id and the document kind as long values.
     */
    InfMMBankInvestment getMMBankInvestmentInfo( final long debPartyId, final long docKind );

    /**
     * Locale used for print output.
     */
    Locale getPrintLocale();

    /**
     * Here the document kind is an int, unlike the long in getMMBankInvestmentInfo.
     */
    KeyInfo getKeyInfo(final long debPartyId, final int docKind);
}
