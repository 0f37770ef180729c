/*
 * Builds the salary registry document during the import's content-preparation phases.
 * prepareContent walks the EMPLOYEES list: it rejects records without a first or last name, drops
 * and reports invalid employees, picks a transit account for each remaining one, and rebuilds
 * SUM_TRANSFER with one summed record per transit account plus any bank fee. It then sets the
 * totals, maps the period code, and for 1C imports fills client and payment-order data before
 * deriving SETTLEMENT_DOCS_TYPE. validateNumDoc and replaceIncorrectValues run at their own phases
 * and only clean single fields or characters.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.IPermissionsSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;

@Bean
public class SalaryRegistryPrepareHandler {

    /**
     * One static instance is shared by every call of replaceIncorrectValues.
     */
    private static final CharacterFilter CHARACTER_FILTER = new CharacterFilter();
    /**
     * Status codes passed to the payment-order search in fillDocumentsInfo.
     */
    private static final int[] PAYMENT_DOC_SEARCH_STATUSES = {0, 1, 2, 3, 4, 5, 12, 19, 20, 30, 32, 9000, 9001};
    /**
     * Fields requested for each loaded payment order; fillDocumentsInfo reads its payer and
     * recipient data from them.
     */
    private static final List<String> PAYMENT_FIELDS = Collections.unmodifiableList(
            Arrays.asList("PAYER_ACCOUNT", "PAYER_BANK_BIC", "RCPT_ACCOUNT", "RCPT_BANK_BIC"));

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportSession importSession,
            @Inject ImportDocument importDocument,
            @Inject ImportResult importResult,
            @Inject IClientSource clientSource,
            @Inject IBankSource bankSource,
            @Inject IReferenceSource referenceSource,
            @Inject IDocumentSource documentSource,
            @Inject IPermissionsSource permissionsSource) {

        // Purposes are collected before remove() is called on the list, so that transit-account
        // lookups can still prefer accounts whose comment matches an incoming purpose.
        ImportDocumentList sumTransferList = importDocument.getListField("SUM_TRANSFER");
        Set<String> purposes = extractPurpose(sumTransferList);
        sumTransferList.remove();
        // The client property is a text flag defaulting to "true"; any other text, including a
        // missing value replaced by that default only when absent, turns the reference check off.
        Boolean isNeedToCheckByBase =
                Boolean.valueOf(clientSource.getClientProperty("documents.salary_registry.check_employees_by_ref.enable","true"));

        boolean nonresTransit = "1".equals(clientSource.getClientAttribute(ClientFieldKey.NONRES_TRANSIT_ACC).getAsString());
        // Card-type filtering is used only when the employee reference check is on, since
        // CARD_TYPE_ID is then copied from the reference in fillInfoFromReference.
        boolean cardType = "1".equals(clientSource.getClientAttribute(ClientFieldKey.PRODUCT_TRANSIT_ACC).getAsString()) && isNeedToCheckByBase;

        BigDecimal total = BigDecimal.ZERO;
        // Counts the employees that are kept. It also gives each one a contiguous position, so
        // records removed by skipEmployee leave no gaps.
        int index = 0;
        InfReference transitColl = referenceSource.getReference("salary_transit_accounts");
        InfReference emplColl = null;
        if(isNeedToCheckByBase) {
            emplColl = referenceSource.getReference("salary_employees");
        }
        // Keyed by transit account ID, so each account gets one SUM_TRANSFER record. The TreeMap
        // also fixes the order in which the fee-type "1" branch walks these records.
        Map<String, ImportDocumentRecord> addedTransitAccounts = new TreeMap<String, ImportDocumentRecord>();

        for (ImportDocumentRecord emplData : importDocument.getListField("EMPLOYEES")) {
            String firstName = emplData.get("FIRST_NAME");
            if (isEmpty(firstName)) {
                // A missing name aborts the whole import, while every later problem only skips the
                // one employee.
                throw new ImportException("Не указано имя сотрудника");
            }

            String lastName = emplData.get("LAST_NAME");
            if (isEmpty(lastName)) {
                throw new ImportException("Не указана фамилия сотрудника");
            }

            String account = emplData.get("ACCOUNT");
            if (isEmpty(account)) {
                skipEmployee(importResult, emplData, "Не указан счет сотрудника");
                continue;
            }

            if (isNeedToCheckByBase) {
                if (!fillInfoFromReference(importResult, emplData, emplColl, firstName, lastName, account))
                    continue;
            } else {
                fillInfoFromContent(emplData, account);
            }

            String amountStr = emplData.get("AMOUNT");
            if (isEmpty(amountStr)) {
                skipEmployee(importResult, emplData, "Не указана сумма начисления сотруднику");
                continue;
            }

            // Text that is not a number throws NumberFormatException here and stops the import;
            // only empty or non-positive amounts are skipped.
            BigDecimal amount = new BigDecimal(amountStr);
            if (amount.signum() != 1) {
                skipEmployee(importResult, emplData, "Сумма начисления сотруднику должна быть положительной");
                continue;
            }

            String deductedAmountStr = emplData.get("DEDUCTED_AMOUNT");
            if (!isEmpty(deductedAmountStr)) {
                BigDecimal deductedAmount = new BigDecimal(deductedAmountStr);
                // compareTo rather than equals, so "0", "0.00" and similar values all count as
                // zero and the field is dropped.
                if (deductedAmount.compareTo(BigDecimal.ZERO) == 0) {
                    emplData.remove("DEDUCTED_AMOUNT");
                }
            }

            // Salary lookups always exclude fee accounts; the fee account is searched separately
            // after the loop.
            InfFilter filter = new InfFilter("IS_FEE_ACC", "0");
            if (nonresTransit) {
                filter.put("IS_NONRES_TRANSIT_ACC", emplData.get("IS_NONRESIDENT"));
            }
            if (cardType) {
                filter.put("CARD_TYPE_CURRENCY_ID", emplData.get("CARD_TYPE_ID"));
            }

            InfTopic transitAcc = findTransitAccount(transitColl, filter, purposes);
            if (transitAcc == null) {
                skipEmployee(importResult, emplData, "Отсутствуют транзитные счета для начисления заработной платы для выбранных сотрудников. Обратитесь в банк.");
                continue;
            }
            String transitAccId = transitAcc.get("ID");
            if (!addedTransitAccounts.containsKey(transitAccId)) {
                // The record position is the count of distinct accounts seen so far, so salary
                // transfers take positions 0, 1, 2… in the order their accounts first appear.
                ImportDocumentRecord transitRecord = sumTransferList.createRecord(addedTransitAccounts.size());
                transitRecord.put("TRANSIT_ACCOUNT", transitAcc.get("TRANSIT_ACC_NUM"));
                transitRecord.put("TRANSIT_ACCOUNT_BIC", transitAcc.get("TRANSIT_ACC_BIC"));
                transitRecord.put("PURPOSE", transitAcc.get("COMMENTS"));
                // The first amount is copied as imported text. Later additions floor the sum to
                // two decimals, e.g. "100.5" plus 200 gives "300.50".
                transitRecord.put("AMOUNT", emplData.get("AMOUNT"));
                addedTransitAccounts.put(transitAccId, transitRecord);
            } else {
                ImportDocumentRecord transitRecord = addedTransitAccounts.get(transitAccId);
                BigDecimal summa = new BigDecimal(transitRecord.get("AMOUNT"));
                transitRecord.put("AMOUNT", summa.add(amount)
                        .setScale(2, BigDecimal.ROUND_FLOOR)
                        .toPlainString());
            }

            // Only reached by employees that passed every check, so the kept records are
            // renumbered 0..n-1.
            emplData.setIndex(index);

            index++;
            total = total.add(amount);
        }

        // Both totals cover kept employees only; skipped ones add neither to the count nor to
        // TOTAL_SALARY.
        importDocument.put("EMPLOYEES_QUANTITY", String.valueOf(index));
        importDocument.put("TOTAL_SALARY", total.setScale(2, BigDecimal.ROUND_FLOOR)
                .toPlainString());

        // The fee is treated as a percentage of the salary total; with no fee attribute, no fee is
        // added.
        BigDecimal fee = clientSource.getClientAttribute(ClientFieldKey.BANK_FEE).getAsBigDecimal();
        if (fee != null) {
            String feeType = clientSource.getClientAttribute(ClientFieldKey.FEE_TYPE).getAsString();
            if ("0".equals(feeType)) {
                // fee goes to a separate fee transit account
                InfTopic feeTransitAcc = findTransitAccount(transitColl, new InfFilter("IS_FEE_ACC", "1"), purposes);
                if (feeTransitAcc != null && total.signum() != 0) {
                    // Example: total 12345.67 with fee 1.5 gives 18518.505 / 100 = 185.18505,
                    // rounded half-up to 185.19. A result that rounds to 0.00 is written as the
                    // minimum "0.01".
                    BigDecimal feeAmount = total.multiply(fee).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                    // Placed after all salary transfer records. It is not added to
                    // addedTransitAccounts, so it never receives a share of a fee.
                    ImportDocumentRecord feeTransferRec = sumTransferList.createRecord(addedTransitAccounts.size());
                    feeTransferRec.put("TRANSIT_ACCOUNT", feeTransitAcc.get("TRANSIT_ACC_NUM"));
                    feeTransferRec.put("TRANSIT_ACCOUNT_BIC", feeTransitAcc.get("TRANSIT_ACC_BIC"));
                    feeTransferRec.put("PURPOSE", feeTransitAcc.get("COMMENTS"));
                    feeTransferRec.put("AMOUNT", (feeAmount.signum() == 0) ? "0.01" : feeAmount.toPlainString());
                }
            } else if ("1".equals(feeType)) {
                // fee is spread evenly over the salary transit accounts
                BigDecimal totalFee = total.multiply(fee).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                // If total is zero or no fee account was needed, totalFee is 0.00 and no record
                // changes.
                if (totalFee.signum() != 0) {
                    // Each salary transfer gets an equal, rounded share, e.g. 10.00 over three
                    // accounts adds 3.33 to each. The shares may therefore not add up exactly to
                    // totalFee.
                    BigDecimal perEmplFee = (addedTransitAccounts.size() == 0) ?
                            BigDecimal.ZERO : totalFee.divide(new BigDecimal(addedTransitAccounts.size()), 2, BigDecimal.ROUND_HALF_UP);
                    for (ImportDocumentRecord rec : addedTransitAccounts.values()) {
                        rec.put("AMOUNT", new BigDecimal(rec.get("AMOUNT")).add(perEmplFee)
                                .setScale(2, BigDecimal.ROUND_FLOOR)
                                .toPlainString());
                    }
                }
            }
        }

        // The imported period value is swapped for the code found in the thesaurus; if none is
        // found, the original value stays.
        String periodInterval = importDocument.get("PERIOD_INTERVAL");
        if (!isEmpty(periodInterval)) {
            String periodCode = referenceSource.findTopicFromThesaurus(
                    "entity/salary_registry",
                    "ref/period_interval_codes",
                    "CODE",
                    "VALUE",
                    periodInterval);
            if (!isEmpty(periodCode)) {
                importDocument.put("PERIOD_INTERVAL", periodCode);
            }
        }

        // Client and payment-order data are filled only for 1C imports. fillDocumentsInfo may set
        // ACCOUNT, and the settlement checks below read that value, so this step must run first.
        ImportFormat importFormat = importSession.getImportFormat();
        if (ImportFormat._1C == importFormat) {
            fillClientInfo(importDocument, clientSource, bankSource);
            fillDocumentsInfo(importDocument, documentSource, referenceSource, permissionsSource, importResult);
        }

        boolean isSettlementDocExists = false;
        String settlementDocsRequirement = clientSource.getClientAttribute(ClientFieldKey.SETTLEMENT_DOCS_REQUIREMENT).getAsString();
        // Requirement "2" always marks settlement documents as present; "1" does so only when
        // ACCOUNT is filled; any other value leaves them absent.
        if ("2".equals(settlementDocsRequirement)) {
            isSettlementDocExists = true;
        } else if ("1".equals(settlementDocsRequirement)) {
            String accountNum = importDocument.get("ACCOUNT");
            if (!isEmpty(accountNum)) {
                isSettlementDocExists = true;
            }
        }

        // For 1C imports without settlement documents, a payer account copied in by
        // fillDocumentsInfo is dropped again.
        if (ImportFormat._1C == importFormat && !isSettlementDocExists) {
            importDocument.remove("ACCOUNT");
        }

        // Result codes: "0" means no settlement documents, "1" means present with ACCOUNT, and "2"
        // means present without it (reachable only via requirement "2").
        String settlementDocsType = "0";
        if (isSettlementDocExists) {
            String accountNum = importDocument.get("ACCOUNT");
            if (isEmpty(accountNum)) {
                settlementDocsType = "2";
            } else {
                settlementDocsType = "1";
            }
        }

        importDocument.put("SETTLEMENT_DOCS_TYPE", settlementDocsType);
    }

    /**
     * Runs before the number and document preparation phase. A NUM_DOC that fails syntax
     * validation is removed rather than failing the import, and an empty or absent value is left
     * alone.
     */
    @Phase(phase = PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE, strategy = PrepareContentPhaseStrategy.BEFORE_STRATEGY)
    public void validateNumDoc(@Inject ImportDocument importDocument, @Inject IFieldMetaSource fieldMetaSource) {
        String fieldId = "NUM_DOC";

        String fieldVal = importDocument.get(fieldId);
        if (fieldVal != null && !"".equals(fieldVal)) {
            try {
                SyntaxValidator validator = new SyntaxValidator(fieldMetaSource);
                validator.validateField(fieldId, fieldVal, fieldMetaSource.getFieldInfo(fieldId));
            } catch (ImportException e) {
                importDocument.remove(fieldId);
            }
        }
    }

    /**
     * Replaces the default handling of this phase. The shared filter is called with true and the
     * whole document.
     */
    @Phase(phase = PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE, strategy = PrepareContentPhaseStrategy.INSTEAD_STRATEGY)
    public void replaceIncorrectValues(@Inject ImportDocument importDocument) {
        CHARACTER_FILTER.replaceIncorrectValues(true, importDocument);
    }

    /**
     * The bank name is looked up by the document's BIC, falling back to the client's branch bank
     * when the BIC gives no name. BIC is removed afterwards, so it is read here before the
     * removal.
     */
    private void fillClientInfo(ImportDocument importDoc, IClientSource clientSource, IBankSource bankSource) {
        importDoc.put("CLIENT_NAME", clientSource.getClientName());
        importDoc.put("CLIENT_INN", clientSource.getClientField(ClientFieldKey.INN));
        String bankName = bankSource.getBankName(importDoc.get("BIC"));
        if (bankName == null) {
            bankName = bankSource.getRuBank(clientSource.getClientField(ClientFieldKey.BRANCH_ID)).getName();
        }
        importDoc.put("CLIENT_BANK_NAME", bankName);
        importDoc.remove("BIC");
    }

    /**
     * Returns the distinct non-null PURPOSE values; an empty list gives an empty set.
     */
    private Set<String> extractPurpose(ImportDocumentList list) {
        Set<String> purpose = new HashSet<String>();
        for (ImportDocumentRecord rec : list) {
            if (rec.get("PURPOSE") != null) {
                purpose.add(rec.get("PURPOSE"));
            }
        }
        return purpose;
    }

    /**
     * The default is whatever ref.find returns for the filter, which may be null. When purposes
     * are given, the first selected account whose COMMENTS equals one of them is used instead; if
     * none matches, the default stays.
     */
    private InfTopic findTransitAccount(InfReference ref, InfFilter filter, Set<String> purposes) {
        InfTopic topic = ref.find(filter);
        if (!purposes.isEmpty()) {
            InfReference coll = ref.select(filter);
            for (InfTopic i : coll) {
                if (purposes.contains(i.get("COMMENTS"))) {
                    topic = i;
                    break;
                }
            }
        }

        return topic;
    }

    /**
     * Marks the whole import as partial, records an error under "LAST FIRST [PATRONYMIC]" with the
     * given message, and removes the employee record. A missing patronymic is simply left out of
     * that name.
     */
    private void skipEmployee(ImportResult importResult, ImportDocumentRecord emplData, String errMsg) {
        importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
        String lastName = emplData.get("LAST_NAME");
        String name = emplData.get("FIRST_NAME");
        String emplFio = lastName + " " + name;
        String patronymic = emplData.get("PATRONYMIC");
        if (!isEmpty(patronymic)) {
            emplFio += " " + patronymic;
        }
        importResult.addRecord(new ImportResult(emplFio, ImportResultState.ERROR, errMsg));
        emplData.remove();
    }

    /**
     * Returns false after skipping the employee when the reference has no match. It first narrows
     * the reference to records with the same name (and patronymic if given). It then prefers a
     * record with this account and STATUS "2", and falls back to any record with this account so
     * that a blocked or excluded employee gets a status-specific message instead of an account
     * mismatch.
     */
    private boolean fillInfoFromReference(ImportResult importResult, ImportDocumentRecord emplData, InfReference emplColl, String firstName, String lastName, String account) {
        InfFilter emplFilter = new InfFilter("FIRST_NAME", firstName)
                .set("LAST_NAME", lastName);
        String patronymic = emplData.get("PATRONYMIC");
        if (!isEmpty(patronymic)) {
            emplFilter.put("PATRONYMIC", patronymic);
        }

        // Reassigns only the local parameter; the caller's reference object is not replaced.
        emplColl = emplColl.select(emplFilter);
        if (emplColl.isEmpty()) {
            skipEmployee(importResult, emplData, "Сотрудник не найден в справочнике");
            return false;
        }

        InfFilter accFilter = new InfFilter("ACCOUNT", account).set("STATUS", "2");
        InfTopic emplInfo = emplColl.find(accFilter);
        if (emplInfo == null) {
            emplInfo = emplColl.find(new InfFilter("ACCOUNT", account));
        }

        if (emplInfo == null) {
            skipEmployee(importResult, emplData, "Номер счета сотрудника не соответствует записи в справочнике");
            return false;
        }

        String status = emplInfo.get("STATUS");
        if (!"2".equals(status)) {
            String errStatus;
            if ("1".equals(status)) {
                errStatus = "Сотрудник заблокирован";
            } else if ("3".equals(status)) {
                errStatus = "Сотрудник исключен";
            } else {
                errStatus = "Сотрудник не имеет статус \"Активен\"";
            }
            skipEmployee(importResult, emplData, errStatus);
            return false;
        }

        // Reference values overwrite the imported ones, including PATRONYMIC even when the
        // reference holds none. CARD_TYPE_CURRENCY_ID is stored as CARD_TYPE_ID for the card-type
        // filter in prepareContent.
        emplData.put("FIRST_NAME", emplInfo.get("FIRST_NAME"));
        emplData.put("LAST_NAME", emplInfo.get("LAST_NAME"));
        emplData.put("PATRONYMIC", emplInfo.get("PATRONYMIC"));
        emplData.put("EMPLOYEE_ID", emplInfo.get("ID"));
        emplData.put("ORGANIC_NUMBER", emplInfo.get("ORGANIC_NUMBER"));
        emplData.put("CARD_TYPE_ID", emplInfo.get("CARD_TYPE_CURRENCY_ID"));
        emplData.put("DEPARTMENT", emplInfo.get("DEPARTMENT"));
        emplData.put("OCCUPATION", emplInfo.get("OCCUPATION"));
        emplData.put("IS_NONRESIDENT", emplInfo.get("IS_NONRESIDENT"));

        return true;
    }

    /**
     * A non-empty imported IS_NONRESIDENT is kept. Otherwise it is derived from the account
     * prefix, e.g. "40820…" gives "1" and any other account gives "0".
     */
    private void fillInfoFromContent(ImportDocumentRecord emplData, String account) {
        if (!isEmpty(emplData.get("IS_NONRESIDENT"))) {
            return;
        }
        emplData.put("IS_NONRESIDENT", account.startsWith("40820")? "1" : "0");
    }

    /**
     * Only the first DOCUMENTS record is processed. It must match exactly one payment order by
     * number, date and amount, and that order's recipient must be a non-fee salary transit
     * account. Every failure marks the import partial, adds an error record and removes the
     * DOCUMENTS list before returning.
     */
    private void fillDocumentsInfo(ImportDocument importDoc, IDocumentSource documentSource, IReferenceSource referenceSource,
                                   IPermissionsSource permissionsSource, ImportResult importResult) {
        ImportDocumentList documentList = importDoc.getListField("DOCUMENTS");
        Iterator<ImportDocumentRecord> iterator = documentList.iterator();
        // No documents means nothing to check and no error.
        if (!iterator.hasNext()) {
            return;
        }

        ImportDocumentRecord doc = iterator.next();
        String numDoc = doc.get("NUM_DOC");
        String dateDoc = doc.get("DATE_DOC");

        if (!permissionsSource.hasLoadDocRights("doc/payment")) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String message = MessageFormat.format("Платежное поручение N {0} от {1} не найдено", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(message, ImportResultState.ERROR,
                    "Нет прав на работу с документом \"Платежное поручение\""));

            documentList.remove();
            return;
        }

        DocumentFilter filter = new DocumentFilter("doc/payment", PAYMENT_DOC_SEARCH_STATUSES);
        LinkedHashMap<String, String> additionalFields = new LinkedHashMap<>();
        additionalFields.put("NUM_DOC", numDoc);
        additionalFields.put("DATE_DOC", dateDoc);
        additionalFields.put("AMOUNT", doc.get("AMOUNT"));
        filter.setAdditionalFilters(additionalFields);
        filter.setSelectFields(PAYMENT_FIELDS);

        List<ImportDocument> paymentDocs;
        try {
            paymentDocs = documentSource.loadDocuments(filter);
        } catch (Exception e) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String message = MessageFormat.format("Платежное поручение N {0} от {1} не найдено", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(message, ImportResultState.ERROR, "Ошибка при загрузке списка документов"));

            documentList.remove();
            return;
        }

        if (paymentDocs.isEmpty()) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String message = MessageFormat.format("Платежное поручение N {0} от {1} не найдено", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(message, ImportResultState.ERROR, message));

            documentList.remove();
            return;
        }

        // Several matching orders are reported as an error instead of picking one.
        if (paymentDocs.size() != 1) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String message = MessageFormat.format("Найдено несколько платежных поручений с N {0} от {1}", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(message, ImportResultState.ERROR, message));

            documentList.remove();
            return;
        }

        ImportDocument paymentDoc = paymentDocs.get(0);
        String account = paymentDoc.get("RCPT_ACCOUNT");

        if (account == null) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String message = MessageFormat.format("В платежном поручении N {0} от {1} не заполнено поле \"Счет получателя\"", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(message, ImportResultState.ERROR, message));

            documentList.remove();
            return;
        }

        InfFilter filter1 = new InfFilter("IS_FEE_ACC", "0");
        filter1.put("TRANSIT_ACC_NUM", account);
        filter1.put("TRANSIT_ACC_BIC", paymentDoc.get("RCPT_BANK_BIC"));
        // SUM_TRANSFER is read again here, after prepareContent has removed and refilled it, so
        // the purposes come from the records built in the salary loop.
        InfTopic transitAcc = findTransitAccount(
                referenceSource.getReference("salary_transit_accounts"),
                filter1, extractPurpose(importDoc.getListField("SUM_TRANSFER")));

        if (transitAcc == null) {
            importResult.setState(ImportResultState.PARTIALLY_IMPORTED);
            String msg = MessageFormat.format("По данным платежного поручения N {0} от {1} не найден транзитный счет в зарплатном проекте", numDoc, dateDoc);
            importResult.addRecord(new ImportResult(msg, ImportResultState.ERROR, msg));

            documentList.remove();
            return;
        }

        // EXT_ID is preferred as the document reference; ID is used only when EXT_ID is null.
        String id = (paymentDoc.get("EXT_ID") == null)? paymentDoc.get("ID") : paymentDoc.get("EXT_ID");
        doc.put("ID_DOC", id);
        doc.put("PURPOSE", transitAcc.get("COMMENTS"));
        doc.put("PAYER_ACCOUNT", paymentDoc.get("PAYER_ACCOUNT"));

        doc.put("PAYER_BANK_BIC", paymentDoc.get("PAYER_BANK_BIC"));

        // An ACCOUNT already on the registry is kept; otherwise the payment order's payer account
        // is used. prepareContent then reads this value to set SETTLEMENT_DOCS_TYPE.
        boolean isAccountExists = !isEmpty(importDoc.get("ACCOUNT"));
        if (!isAccountExists) {
            importDoc.put("ACCOUNT", paymentDoc.get("PAYER_ACCOUNT"));
        }
    }
}
