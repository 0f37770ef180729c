/*
 * Wraps one operation row as a printable element that carries a bank stamp. The row is a map of
 * string fields, held together with its account, organization, current bank and branch id. Each
 * operation is either an enclosure (an internal account with an ADI value) or a standalone
 * operation. That choice decides the document type, the form, the file name and the stamp date.
 * Bank details are merged from branch history, fields on the operation and the current bank. The
 * related enclosure document is loaded through the service on first use and cached.
 */
package com.melrinia.ibank.print.operation_document;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.print.IBankStamp;
import com.melrinia.ibank.print.IBankStampElement;
import com.melrinia.ibank.print.IPrintElement;
import com.melrinia.ibank.print.PrintResourcesInfo;
import com.melrinia.ibank.print.SignerInfo;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAccount;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;
import com.melrinia.ibank.print.util.JasperFormInfo;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperationDocument implements IBankStamp, IBankStampElement, IPrintElement {
    // операция
    private final Map<String, String> operation;
    // счет операции
    private final InfAccount accountInfo;
    // организация
    private final InfOrganization organization;
    // банк
    private final InfBank currentBankInfo;
    /**
     * Branch id used for the history and branch bank lookups. These run only for internal
     * accounts.
     */
    private final Long branchId;
    // документ, относящийся к выписке. используется для получения даты клейма
    private InfExportDocument relatedDocument;

    public OperationDocument(Map<String, String> operation, InfAccount accountInfo, InfOrganization organization, InfBank currentBankInfo, Long branchId) {
        this.operation = operation;
        this.accountInfo = accountInfo;
        this.organization = organization;
        this.currentBankInfo = currentBankInfo;
        this.branchId = branchId;
    }

    @Override
    public PrintResourcesInfo getPrintFormInfo(IExportService service, AbstractJasperFormContainer formsContainer) {
        // A localized document type uses the service print locale; all others always use Russian.
        // The same locale goes to the form lookup and into the result.
        Locale locale = Util.isFormLocalized(getDocType()) ? service.getPrintLocale() : Util.RU_LOCALE;
        JasperFormInfo jasperFormInfo = formsContainer.getJasperFormInfo(getDocType(), locale);
        return new PrintResourcesInfo(jasperFormInfo.getEntityName(), jasperFormInfo.getFormName(), locale);
    }

    @Override
    public String getFormId() {
        return "document_extract";
    }

    @Override
    public String getFileName(Locale locale) {
        StringBuilder fileName = new StringBuilder();
        // OD and DD are optional. When parsing gives null, the date prefix or the "from" suffix is
        // simply left out.
        Date operationDate = DateExportUtils.parseDate(operation.get("OD"));
        Date documentDate = DateExportUtils.parseDate(operation.get("DD"));
        if (operationDate != null) {
            fileName.append(MessageFormat.format("{0,date,yyyy-MM-dd}_", operationDate));
        }

        // Enclosures get a localized title. Other operations get the description of their code,
        // resolved with the account currency.
        String transactionName = isEnclosure() ? Util.getLocalizedMessage("exportEnclosureTitle", locale)
                : ExtractOperationCode.getOperationCode(operation.get("OC"), accountInfo.getCurrency()).getDescription(locale);
        fileName.append(MessageFormat.format("{0}_{1}", accountInfo.getAccount(), transactionName));
        String documentNumber;

        // ND is assigned and tested in one step. A present but empty ND still adds "_N_".
        if ((documentNumber = operation.get("ND")) != null) {
            fileName.append(MessageFormat.format("_N_{0}", documentNumber));
        }

        if (documentDate != null) {
            fileName.append(Util.getLocalizedMessage("exportOperationDocumentFrom", locale, documentDate));
        }

        // Every space becomes an underscore, including spaces from localized text. For example,
        // account "123", description "Payment order" and ND "7" give "123_Payment_order_N_7".
        return fileName.toString().replace(" ", "_");
    }

    @Override
    public boolean isNeedPrepareIbankStamp() {
        return Util.isNotBlank(operation.get("SIGN")) && Util.isNotBlank(operation.get("SIGN_TS")) && Util.isNotBlank(operation.get("KEY_ID"));
    }

    @Override
    public String getSignRes(IExportService service) {
        return "true";
    }

    @Override
    public Date getSignTs(IExportService service) {
        return DateExportUtils.parseDateWithTime(operation.get("SIGN_TS"));
    }

    @Override
    public List<SignerInfo> getSigners(IExportService service) {
        return Collections.singletonList(new SignerInfo(operation.get("KEY_ID"), 2)); // Имеет смысл всегда одна подпись
    }

    @Override
    public String getDocId() {
        // Comes straight from OPERID, so it is null when the row has no such field.
        return operation.get("OPERID");
    }

    @Override
    public StampStatus getStampStatus() {
        return StampStatus.EXECUTED;
    }

    @Override
    public InfBank getBankInfo(IExportService service, Date operDate) {
        InfBank bankInfo = null;
        //Для абстрактных операций нет возможности получить из базы
        if (!accountInfo.isExternal()) {
            bankInfo = service.getBankInfoFromHistory(operDate, branchId);
        }

        String bic = null;
        String name = null;
        String billCorr = null;
        if (bankInfo != null) {
            bic = bankInfo.getBic();
            name = bankInfo.getName();
            billCorr = bankInfo.getBillCorr();
        }
        //Если для операции были указаны реквезиты, то берем эти.
        bic = Util.getNotBlank(operation.get("UBB"), bic, currentBankInfo.getBic());
        name = Util.getNotBlank(operation.get("UBN"), name, currentBankInfo.getName());
        billCorr = Util.getNotBlank(operation.get("UBA"), billCorr, currentBankInfo.getBillCorr());

        // The English name and SWIFT come from the branch lookup, not from history. If that lookup
        // finds nothing, the three-argument result without them is returned.
        if (!accountInfo.isExternal()) {
            bankInfo = service.getBankInfoByBranchId(branchId);
            if (bankInfo != null) {
                return new InfBank(bic, name, bankInfo.getEngName(), null, billCorr, bankInfo.getSwift());
            }
        }

        return new InfBank(bic, name, billCorr);//для абстрактных операций вернется без englishName
    }

    @Override
    public String getOwnerKeyInf(IExportService service) {
        return operation.get("OWNER_KEY_INF");
    }

    @Override
    public Date getStampDate(IExportService service) {
        // For enclosures the date is the OPER_DATE entry of the related document, which is loaded
        // on first use and must be present. Otherwise the date is parsed from OD.
        return isEnclosure() ? (Date) getRelatedDocument(service).get("OPER_DATE") :
                DateExportUtils.parseDate(operation.get("OD"));
    }

    @Override
    public boolean isNeedBankStamp() {
        return true;
    }

    @Override
    public Boolean isLocalized() {
        return Util.isFormLocalized(getDocType());
    }

    public Map<String, String> getOperation() {
        return operation;
    }

    public InfAccount getAccountInfo() {
        return accountInfo;
    }

    public InfOrganization getOrganization() {
        return organization;
    }

    /**
     * Loads the associated enclosure document by ADI only for enclosures and caches it in
     * relatedDocument. A null result is not cached, so later calls repeat the check, but
     * loadDocument is still called only for enclosures.
     */
    public InfExportDocument getRelatedDocument(IExportService service) {
        if (relatedDocument == null) {
            InfExportDocument document = null;
            if (isEnclosure()) {
                document = service.loadDocument("doc/enclosure", operation.get("ADI"));
            }
            relatedDocument = document;
        }
        return relatedDocument;
    }

    private String getDocType() {
        // The operation code is resolved here with the operation's CUR field, while getFileName
        // resolves it with the account currency. An enclosure always gives "doc/enclosure".
        String docTypeSuffix = isEnclosure() ? "enclosure" : ExtractOperationCode.getOperationCode(operation.get("OC"), operation.get("CUR")).getDocType();
        return new StringBuilder()
                .append("doc/")
                .append(docTypeSuffix)
                .toString();
    }

    // является ли выписка квитанцией для вложения к докам, а не отдельно стоящим операцией
    private boolean isEnclosure() {
        // External accounts are never enclosures, even when ADI is set.
        return !accountInfo.isExternal() && Util.isNotBlank(operation.get("ADI")); // ADI - ID для загрузки ассоциированного документа
    }
}
