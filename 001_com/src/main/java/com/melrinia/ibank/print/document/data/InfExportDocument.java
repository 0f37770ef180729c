/*
 * Document view used for printing. It merges content access with the stamp interfaces and derives
 * stamp need, stamp status, stamp date, signers, executor name, bank info and file name from the
 * state code, the document type and the history records. Most dates come from history state-change
 * records searched in a fixed priority order. System properties read through the export service
 * choose the payment receipt status and whether a third signature is printed.
 */
package com.melrinia.ibank.print.document.data;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.ExportConstants;
import com.melrinia.ibank.print.IBankStamp;
import com.melrinia.ibank.print.IBankStampElement;
import com.melrinia.ibank.print.SignerInfo;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface InfExportDocument extends IBankStamp, IBankStampElement, InfExportContent {

    /**
     * States for which isNeedPrepareIbankStamp returns true; this list also covers the scheduled
     * and archived states that the bank stamp list below leaves out.
     */
    List<InfStatus> IBANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
            InfStatus.ST_DELIVERED_TO_CLIENT, InfStatus.ST_SUSPECT, InfStatus.ST_EXECUTED, InfStatus.ST_READY,
            InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED, InfStatus.ST_REJECTED, InfStatus.ST_IN_CATALOG,
            InfStatus.ST_SCHEDULED, InfStatus.ST_SCHEDULED_CANCELED, InfStatus.ST_SCHEDULED_EXECUTED, InfStatus.ST_STATUS_1001,
            InfStatus.ST_STATUS_1002, InfStatus.ST_ARCHIVED, InfStatus.ST_DELETED_AFTER_REJECT
    );

    /**
     * States for which isNeedBankStamp returns true, except for doc/bank_order, which never gets a
     * bank stamp.
     */
    List<InfStatus> BANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
            InfStatus.ST_DELIVERED_TO_CLIENT, InfStatus.ST_SUSPECT, InfStatus.ST_EXECUTED, InfStatus.ST_READY,
            InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED, InfStatus.ST_REJECTED, InfStatus.ST_IN_CATALOG,
            InfStatus.ST_STATUS_1001, InfStatus.ST_STATUS_1002, InfStatus.ST_DELETED_AFTER_REJECT
    );

    /**
     * History action codes that count as signing in getSigners.
     */
    List<Integer> SIGN_ACTION_TYPE = Arrays.asList(1, 40, 39, 42, 47, 52);
    /**
     * Status sets passed to getStateChangeRecord when looking for the receipt date: READY for
     * ordinary documents, and for payments either ACCEPTED or READY plus SUSPECT, depending on a
     * system property.
     */
    InfStatus[] READY_RECEIPT_STATUS = new InfStatus[]{InfStatus.ST_READY};
    InfStatus[] ACCEPTED_RECEIPT_STATUS = new InfStatus[]{InfStatus.ST_ACCEPTED};
    InfStatus[] RECEIPT_STATUSES = new InfStatus[]{InfStatus.ST_READY, InfStatus.ST_SUSPECT};

    /**
     * Executor text returned by getOwnerKeyInf when a doc/certificate_cloud_es_order was last
     * handled by a subject that is not a bank employee.
     */
    String AUTO_EXECUTED = "Документ исполнен автоматически";

    <NativeImpl> NativeImpl castToNative();

    Date getStateTime();

    Long getBranchId();

    InfStatus getStateCode();

    boolean hasAttachments();

    Long getId();

    InfDocumentMeta getMeta();

    String getClientComment();

    String getComment();

    List<InfAttach> getAttachments();

    Long getOwnerId();

    InfHistory getHistory();

    Long getRecipientId();

    @Override
    default boolean isNeedPrepareIbankStamp() {
        return IBANK_STAMP_ALLOWED_DOC_STATUSES.contains(getStateCode());
    }

    @Override
    default String getSignRes(IExportService exportService) {
        return exportService.getSignStatusDescription(this);
    }

    @Override
    default Date getSignTs(IExportService exportService) {
        return getDocumentIBankSystemDate(exportService);
    }

    @Override
    default String getDocId() {
        // Requires a non-null id, since toString is called on it directly.
        return getId().toString();
    }

    @Override
    default List<SignerInfo> getSigners(IExportService exportService) {
        // Обрабатываем подписи сотрудников
        InfHistory historyInfo = getHistory();
        // Keeps history order and adds a signer only when the record has a key id, an action code
        // in SIGN_ACTION_TYPE and a subject type other than 5; for example, a record with action
        // 39 but no key id is skipped.
        List<InfHistoryRecord> signerList = historyInfo.getSigners();
        List<SignerInfo> signers = new ArrayList<>();
        SignerInfo si;
        for (InfHistoryRecord signer : signerList) {
            String kid = signer.getKeyId();
            int subjectType = signer.getSubjectType();
            if (kid != null && SIGN_ACTION_TYPE.contains(signer.getActionCode())
                    && signer.getSubjectType() != 5) {
                si = new SignerInfo(
                        kid,
                        subjectType,
                            signer.getSubjectName(),
                            signer.getSimpleSignInfo()

                );
                signers.add(si);
            }
        }
        return signers;
    }

    @Override
    default boolean isPrintThirdSignNeeded(IExportService exportService) {
        // Only document types in THIRD_SIGN_DOC_TYPES can print a third signature; for them the
        // owner's client or system property decides, with false as the default.
        if (!ExportConstants.THIRD_SIGN_DOC_TYPES.contains(getType())) {
            return false;
        }
        return exportService.getBooleanClientOrSystemProperty(getOwnerId(), "documents.third_sign.print", false);
    }

    /**
     * Chooses the date by document type: enclosures use their DATE_DOC field, payments the
     * configurable receipt status, incoming documents the first matching state in the given order,
     * mobile orders the record for the current state, and budget_order_cl the ST_FOR_ACCEPTANCE
     * record; every other type falls through to the default receipt search.
     */
    default Date getDocumentIBankSystemDate(IExportService exportService) {
        InfHistory history = getHistory();
        switch (getType()) {
            case "doc/enclosure":
                return get("DATE_DOC");
            case "doc/payment":
                return getPaymentIBankSystemDate(exportService, history);
            case "doc/incoming_payment_request":
                return getIncomingDocumentBankDate(history, InfStatus.ST_FOR_ACCEPTANCE, InfStatus.ST_ACCEPTED,
                        InfStatus.ST_IN_CATALOG, InfStatus.ST_EXECUTED);
            case "doc/incoming_encashed_contract":
                return getIncomingDocumentBankDate(history, InfStatus.ST_ACCEPTED, InfStatus.ST_IN_CATALOG,
                        InfStatus.ST_EXECUTED);
            case "doc/mobile_create_order":
            case "doc/mobile_block_order":
                // Expects the history to hold a state-change record for the current state.
                return history.getStateChangeRecord(getStateCode()).getActionTime();
            case "doc/budget_order_cl":
                //Для собственных документов бюджетного перевода дата системы iBank 2.
                // это дата, когда документ перешёл от статуса «Новый» к статусу «Ожидает подтверждения»
                // (т.е. дату документа)
                InfHistoryRecord stateChange = history.getStateChangeRecord(InfStatus.ST_FOR_ACCEPTANCE);
                return stateChange == null ? null : stateChange.getActionTime();
        }
        return getIBankSystemDate(exportService, history);
    }

    /**
     * @return true если данный документ должен содержать печать банка
     */
    @Override
    default boolean isNeedBankStamp() {
        // The type check runs first, so a bank order gets no stamp even when it is in an allowed
        // state.
        if ("doc/bank_order".equals(getType())) {
            return false;
        }
        if (BANK_STAMP_ALLOWED_DOC_STATUSES.contains(getStateCode())) {
            return true;
        }
        return false;
    }

    @Override
    default InfBank getBankInfo(IExportService exportService,  Date systemDate) {
        // The branch's bank as of the given date comes from history; the reference lookup by this
        // document is used only when that lookup yields null.
        InfBank bank = exportService.getBankInfoFromHistory(systemDate, getBranchId());
        if (bank == null) {
            // в истории банка нет - берём банк из справочника
            bank = exportService.getBankInfoFromRef(this);
        }
        return bank;
    }

    @Override
    default StampStatus getStampStatus() {
        // Only the executed, rejected, deleted-after-reject and delivered states get their own
        // status; every other state maps to ACCEPTED.
        InfStatus infStatus = getStateCode();
        if (InfStatus.ST_EXECUTED == infStatus) {
            return StampStatus.EXECUTED;
        }
        if (InfStatus.ST_REJECTED == infStatus || InfStatus.ST_DELETED_AFTER_REJECT == infStatus) {
            return StampStatus.REJECTED;
        }
        if (InfStatus.ST_DELIVERED_TO_CLIENT == infStatus) {
            return StampStatus.SENT;
        }
        return StampStatus.ACCEPTED;
    }

    @Override
    default String getOwnerKeyInf(IExportService exportService) {
        InfStatus infStatusCode = getStateCode();
        String subjectName;
        // For these four states the executor is the subject of the latest history record not
        // skipped by the static getOwnerKeyInf; for the rejected states it is the subject of the
        // ST_REJECTED record; otherwise it is null.
        if (InfStatus.oneOf(infStatusCode, InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED,
                InfStatus.ST_EXECUTED, InfStatus.ST_DELIVERED_TO_CLIENT)) {
            subjectName = InfExportDocument.getOwnerKeyInf(exportService, this);

        } else if (InfStatus.ST_REJECTED == infStatusCode || InfStatus.ST_DELETED_AFTER_REJECT == infStatusCode) {
            // A document deleted after rejection is expected to still have its ST_REJECTED record
            // in history.
            InfHistoryRecord historyRecord1 = getHistory().getStateChangeRecord(InfStatus.ST_REJECTED);
            subjectName = historyRecord1.getSubjectName();
        } else {
            subjectName = null;
        }
        return subjectName;
    }

    @Override
    default Date getStampDate(IExportService exportService) {
        InfStatus infStatusCode = getStateCode();
        Date stampPaintTime;
        // Uses the same state split as getOwnerKeyInf: executed documents use the execution date
        // from HistoryUtils, rejected states use the ST_REJECTED record time, and all other states
        // use the document's system date.
        if (InfStatus.ST_EXECUTED == infStatusCode) {
            stampPaintTime = HistoryUtils.getExecutedDate(this, exportService);
        } else if (InfStatus.ST_REJECTED == infStatusCode || InfStatus.ST_DELETED_AFTER_REJECT == infStatusCode) {
            InfHistoryRecord historyRecord1 = getHistory().getStateChangeRecord(InfStatus.ST_REJECTED);
            stampPaintTime = historyRecord1.getActionTime();
        } else {
            stampPaintTime = getDocumentIBankSystemDate(exportService);
        }

        return stampPaintTime;
    }

    static Date getPaymentIBankSystemDate(IExportService exportService, InfHistory history) {
        return getIBankSystemDate(exportService, history, true);
    }

    static Date getIBankSystemDate(IExportService exportService, InfHistory history) {
        return getIBankSystemDate(exportService, history, false);
    }

    /**
     * Fallback chain: the receipt status record, then delivered-to-client, then suspect, then
     * scheduled; the first record found gives the time, and null is returned when none of them
     * exists.
     */
    static Date getIBankSystemDate(IExportService exportService, InfHistory history, boolean payment){
        InfHistoryRecord historyRecord1 = payment
                ? history.getStateChangeRecord(getReceiptStatuses(exportService))
                : history.getStateChangeRecord(READY_RECEIPT_STATUS);
        if (historyRecord1 == null) {
            historyRecord1 = history.getStateChangeRecord(InfStatus.ST_DELIVERED_TO_CLIENT);
        }
        if (historyRecord1 == null) {
            historyRecord1 = history.getStateChangeRecord(InfStatus.ST_SUSPECT);
        }
        if (historyRecord1 == null) {
            historyRecord1 = history.getStateChangeRecord(InfStatus.ST_SCHEDULED);
        }
        return historyRecord1 != null ? historyRecord1.getActionTime() : null;
    }

    /**
     * The first status in argument order that has a record wins, so an incoming payment request
     * with both ACCEPTED and EXECUTED records yields the ACCEPTED time.
     */
    static Date getIncomingDocumentBankDate(InfHistory history, InfStatus... statuses) {
        for (InfStatus status : statuses) {
            InfHistoryRecord historyRecord = history.getStateChangeRecord(status);
            if (historyRecord != null) {
                return historyRecord.getActionTime();
            }
        }
        return null;
    }

    static InfStatus[] getReceiptStatuses(IExportService exportService) {
        // Only the property value ACCEPTED, in any letter case, narrows the search to ACCEPTED;
        // any other value, or no value, searches READY and SUSPECT.
        return "ACCEPTED".equalsIgnoreCase(exportService.getSystemProperty("documents.payment.print_form.receipt_date_status"))
                ? ACCEPTED_RECEIPT_STATUS
                : RECEIPT_STATUSES;
    }

    // Получить информацию об исполнении документа
    static String getOwnerKeyInf(IExportService exportService,  InfExportDocument exportDocument) {
        String ownerKeyInf = null;
        InfHistory history = exportDocument.getHistory();
        List<InfHistoryRecord> historyRecordList = history.getRecordList();

        if (!historyRecordList.isEmpty()) {
            int n = historyRecordList.size();
            InfHistoryRecord lastRecord;
            // пропускаем записи с кодом действия 33
            do {
                // Walks back from the newest record past each record with action code 33, so
                // action codes [1, 40, 33, 33] select the record with code 40.
                lastRecord = historyRecordList.get(--n);
            } while (lastRecord.getActionCode() == 33);

            // isBankEmployer decides by subject type; for a certificate order last handled by a
            // non-employee, the fixed AUTO_EXECUTED text replaces the subject name.
            if ("doc/certificate_cloud_es_order".equals(exportDocument.getType()) && !exportService.isBankEmployer(lastRecord.getSubjectType())) {
                ownerKeyInf = InfExportDocument.AUTO_EXECUTED;
            } else {
                ownerKeyInf = lastRecord.getSubjectName();
            }
        }
        return ownerKeyInf;
    }


    @Override
    default String getFileName(Locale locale) {
        // Slashes in the form name become dashes, since a slash in a file name would act as a path
        // separator.
        StringBuilder buffer = new StringBuilder(
                getMeta().getDocumentNativeName(locale).replace("/", "-")
        );

        // Сформировать строку вида
        //   "<наименование документа без знаков номера и даты> 169000 от 15.09.2006".
        String type = getType();
        String docNumber;
        String docDate;
        switch (type) {
            case "doc/budget_order":
            case "doc/budget_order_cl":
                // Budget orders are named by their BUDGET_NAME in single quotes and get no number
                // or date.
                buffer.append(" '").append(getValueByName("BUDGET_NAME")).append("'");
                break;
            default:
                // The number and the date are each added only when the meta maps that field, so a
                // form with a number field but no date field gets only the localized number part.
                docNumber = getMeta().hasFieldNameByMeta(InfDocumentMeta.DM_NUMBER)
                        ? getValueByName(getMeta().getFieldNameByMeta(InfDocumentMeta.DM_NUMBER))
                        : null;
                docDate = getMeta().hasFieldNameByMeta(InfDocumentMeta.DM_DATE)
                        ? DateExportUtils.formatDate((Date) get(getMeta().getFieldNameByMeta(InfDocumentMeta.DM_DATE)))
                        : null;

                if (docNumber != null) {
                    buffer.append(" ").append(Util.getLocalizedMessage("export_num_doc_template", locale, docNumber));
                }

                if (docDate != null) {
                    buffer.append(" ").append(Util.getLocalizedMessage("export_date_doc_template", locale, docDate));
                }
                break;
        }

        return buffer.toString();
    }
}
