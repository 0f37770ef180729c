package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.PrintResourcesInfo;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.data.InfAccount;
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
import com.melrinia.ibank.print.entity.PartialPayFilterValues;

import java.awt.Image;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

/**
 * Интерфейс сервиса экспорта. Объединяет все соответствующие интерфейсы.
 *
 */
public interface IExportService extends IBankService, IExceptionService, ILogService, IRefsService, ISystemPropertiesService
{
    /**
     * Возвращает время сервера
     * 
     * @return время сервера
     */
    Date getCurrentTime();
    
    /**
     * Возвращает настройки печати -  {@link IPrintSettings }
     * 
     * 
     * @return {@link IPrintSettings}
     */ 
    IPrintSettings loadPrintSettings();
    
    /**
     * Загрузка реквизитов организации
     * 
     * @param id - идентификатор организации
     * @return Поля организации
     */
    InfOrganization getOrganization(long id);
    
    /**
     * Raw map filter. This overload may throw a checked Exception, unlike the typed overload
     * below, which also takes a session and a document id.
     */
    List<Map<String, String>> loadPartialPayInfo(Map<String, String> filterValues) throws Exception;

    List<Map<String, String>> loadPartialPayInfo(PartialPayFilterValues filterValues, String jsession, Long docId);

    /**
     * Tells whether partial payment info is to be filled for this document.
     */
    boolean needFillPartialPayInfo(InfExportDocument infExportDocument);

    Map<String, Object> getDocumentAcceptsInfo(InfExportDocument infExportDocument);

    String getSignStatusDescription(InfExportDocument infExportDocument);

    /**
     * The recall preparation reads only the first element of this list.
     */
    List<InfAttach> loadAttachments(Long docId);

    /**
     * Loads one attachment of the document, by attachment id, as a field map. The recall
     * preparation stores this map as "recall-data".
     */
    Map<String, Object> loadAttachment(InfExportDocument infExportDocument, long id);

    Map<String, Object> getAcceptsInfo(InfExportDocument infExportDocument);

    List<InfBudgetCode> getBudgetCodesByRefId(long refId);

    InfTransitAccount findTransitAccount(String account, InfExportDocument infExportDocument);

    /**
     * Возвращает краткие сведения о получателе сформированного документа
     * @param infExportDocument сформированный документ
     */
    InfFieldPair loadRecipientInfo(InfExportDocument infExportDocument);

    /**
     * Возвращает краткие сведения о получателе документа, созданного с помощью отзыва
     * @param infExportDocument сформированный документ
     * @param recallDoc Отзываемый документ
     */
    InfFieldPair loadRecipientInfoForRecall(InfExportDocument infExportDocument, Map<String, Object> recallDoc);

    /**
     * Возвращает правду если банк - работодатель.
     */
    boolean isBankEmployer();

    /**
     * Проверяет, относится ли <tt>role</tt> к ключам ББС.
     */
    boolean isBankEmployer(int role);

    /**
     * Возвращает имя владельца счета-отправителя документа
     * @param infExportDocument - документ 
     * @return имя владельца счета отправителя, если владельца счета не удалось определить, вернется null
     */ 
    String getDocumentOwnerName(InfExportDocument infExportDocument);

    /**
     * Проверяет необходимость скрытия данных о сумме зарплатной выплаты
     *
     * @param batchId номер измененной пачки
     * @return true если необходимо скрыть сумму
     */
    boolean getHideSalaryAmount(Long batchId);

    InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus infStatus);

    /**
     * Возвращает информацию о сделке по размещению на ММВБ
     *
     * @param documentId ид заявки
     * @param type тип документа
     *
     * @return Информация о сделке
     */
    InfMMBankInvestment getMMBankInvestmentInfo(long documentId, long type);

    /**
     * The print locale comes from the implementation. getLocale below is separate and always gives
     * Util.RU_LOCALE unless overridden.
     */
    Locale getPrintLocale();

    default Locale getLocale() {
        return Util.RU_LOCALE;
    }

    /**
     * Key info is looked up by organization id and an integer key type.
     */
    KeyInfo getKeyInfo(long organizationId, int type);

    String getBossFullName();

    /**
     * Print form and image are both resolved from the same resources info.
     */
    JasperReport loadPrintForm(PrintResourcesInfo printResourcesInfo);

    Image loadImage(PrintResourcesInfo printResourcesInfo);

    /**
     * History is loaded by document type and id.
     */
    InfHistory getHistory(String type, long id);

    /**
     * The bank timestamp is separate from getCurrentTime, the server time.
     */
    Date getBankTimestamp();

    /**
     * Возвращает информацию о счете по идентификатору и признаку того, что счет может быть закрыт
     *
     * @param id - идентификатор счета
     * @param isClosedAllowed - флаг допуска загрузки закрытых счетов
     * @return информация о счете
     */
    InfAccount getInfAccount(long id, boolean isClosedAllowed);
    
    /**
     * Возвращает роль текущего клиента.
     *
     * @return роль пользователя
     */
    default int getPrincipalRole() { return 0; }

    /**
     * The returned id is the kind accepted by getBankInfoByBranchId.
     */
    long getBranchId(String branchCode);

    /**
     * Загрузка документа
     * @param type тип документа
     * @param id идентификатор
     * @return подготовленный список значений полей конкретного типа
     */
    InfExportDocument loadDocument(String type, String id);
}
