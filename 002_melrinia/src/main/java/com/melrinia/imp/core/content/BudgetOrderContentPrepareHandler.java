/*
 * Runs in the prepare-content phase and makes two passes over the injected import document. The
 * first resolves each BUDGET_CODES row against a budget codes reference, and the second rebuilds
 * the ACCOUNTS list from the sub-clients returned by the budget order source. Each pass reports
 * failure by putting a message and the ERROR state on the shared ImportResult and returning at
 * once, so rows already processed keep their changes. Section, budget code and bank name lookups
 * are cached in local maps for the length of one call.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IBudgetOrderSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Генератор данных документа "Платежное поручение в бюджет".
 * <p>
 * Подготавливает список счетов в формате: БИК банка, код клиента, наименование клиента, наименование банка, номер счета.
 */
@Bean
public class BudgetOrderContentPrepareHandler {

    /**
     * Bank name for the identifier "0". It is seeded into the name cache, so that identifier never
     * reaches the bank source.
     */
    private static final String CASH_DESK = "Касса";

    //Список неиспользуемых полей
    @Fields(FieldsType.UNUSED_FIELDS)
    private static final List<String> UNUSED_FIELDS = Arrays.asList(
            "SUB_CLIENT_ID",
            "CLN_NAME",
            "CLN_BANK_NAME",
            "CLN_BANK_BIC",
            "CLN_ACCOUNT"
    );

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportDocument document,
            @Inject ImportResult result,
            @Inject IBankSource bankSource,
            @Inject IReferenceSource referenceSource,
            @Inject IBudgetOrderSource budgetOrderSource) {
        // setAccountFields runs even when setBudgetCodesFields has already recorded an error,
        // because the result state is not checked between the two calls.
        setBudgetCodesFields(document, result, referenceSource);
        setAccountFields(document, result, budgetOrderSource, bankSource);
    }

    /**
     * Проверяет весь список кодов, если раздел бюджета пустой, проставляется раздел по умолчанию.
     * При несоответствии кода статьи в указанном разделе бюджета обработка завершается с ошибкой.
     */
    private void setBudgetCodesFields(ImportDocument document, ImportResult result, IReferenceSource referenceSource) {
        // Fetched once and used for every row whose SECTION is empty.
        InfTopic defaultSection = BudgetCommonUtils.getDefaultSection(referenceSource);
        //name -> topic
        Map<String, InfTopic> sectionRefsCache = new HashMap<>();
        //sectionId_code -> topic
        Map<String, InfTopic> budgetCodesCache = new HashMap<>();

        // Without a reference id no code can be resolved, so the pass stops before touching any
        // row and BUDGET_CODES_REF_ID is not set.
        String refId = getRefId(document, referenceSource);
        if (refId == null) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("Не найдено справочника с наименованием ").append(document.get("BUDGET_CODES_REF_NAME"));
            makeError(result, errorMsg.toString());
            return;
        }

        ImportDocumentList budgetCodes = document.getListField("BUDGET_CODES");
        for (ImportDocumentRecord record : budgetCodes) {
            InfTopic section;
            String sectionName = record.get("SECTION");
            if (ImportUtils.isEmpty(sectionName)) {
                section = defaultSection;
            } else {
                // Sections are cached by name. Only a found, non-empty section is cached, and an
                // unknown name ends the pass with an error.
                section = sectionRefsCache.get(sectionName);
                if (section == null) {
                    section = BudgetCommonUtils.getSectionRefByName(referenceSource, sectionName);
                    if (section.isEmpty()) {
                        makeError(result, "Не найдено разреза с именем " + sectionName);
                        return;
                    }
                    sectionRefsCache.put(sectionName, section);
                }
            }

            String code = record.get("CODE");
            String sectionId = section.get("ID");
            // The key joins section id and code, so section 7 with code 101 gives "7_101". The
            // same code under two sections is therefore looked up and cached separately.
            String key = sectionId + "_" + code;

            InfTopic budgetCode = budgetCodesCache.get(key);
            if (budgetCode == null) {
                budgetCode = BudgetCommonUtils.getBudgetCode(referenceSource, sectionId, refId, code);
                if (budgetCode.isEmpty()) {
                    String errMessage = MessageFormat.format(
                            "Статья с кодом {0} не найдена в справочнике статей {1} в разрезе {2}",
                            code, document.get("BUDGET_CODES_REF_NAME"), section.get("name"));
                    makeError(result, errMessage);
                    return;
                }
                budgetCodesCache.put(key, budgetCode);
            }

            // Each resolved row gets the id and description copied from the reference topic of its
            // code.
            record.put("BUDGET_CODE_ID", budgetCode.get("ID"));
            record.put("DESCRIPTION", budgetCode.get("DESCRIPTION"));

            // Rows under an income section get CHECK_LIMIT set to "0". All other rows keep
            // whatever CHECK_LIMIT they already had.
            boolean isIncome = BudgetSectionType.valueOfCode(section.get("TYPE")) == BudgetSectionType.INCOME;
            if (isIncome) {
                // Контроль остатка собственных средств не применяется к платежам, отнесенным к доходам бюджета
                record.put("CHECK_LIMIT", "0");
            }

            // A code with FORCE_ACCEPT "1" in a non-income section leaves the row's own
            // FORCE_ACCEPT untouched. The same code in an income section, or any code without the
            // flag, sets the row value to "0".
            boolean forceAccept = "1".equals(budgetCode.get("FORCE_ACCEPT"));
            // FORCE_ACCEPT сохраняется только для статей с признаком FORCE_ACCEPT вне разреза доходов
            if (!forceAccept || isIncome) {
                record.put("FORCE_ACCEPT", "0");
            }
        }
        // Reached only when every row resolved, since each failure returns earlier.
        document.put("BUDGET_CODES_REF_ID", refId);
    }


    private void setAccountFields(ImportDocument document,
                                  ImportResult result,
                                  IBudgetOrderSource budgetOrderSource,
                                  IBankSource bankSource) {
        // New rows are built in a list owned by a throwaway document and copied back at the end.
        // This means isNotAdded checks only rows produced in this pass, never the input rows.
        ImportDocumentList currentAccounts = document.getListField("ACCOUNTS");
        ImportDocument importDocument = new ImportDocument();
        ImportDocumentList accounts = importDocument.getListField("ACCOUNTS");

        // Sub-clients are indexed by name. Collectors.toMap throws IllegalStateException if two
        // sub-clients share a name.
        Map<String, InfOrganization> clients = budgetOrderSource.getSubClients()
                .stream().collect(Collectors.toMap(InfOrganization::getName, client -> client));

        // Holds the ids of clients whose full account set was already added, so repeated
        // empty-bank rows for one client query accounts only once.
        List<Long> listClient = new ArrayList<>();
        // Shared by both branches, so output rows are numbered 0, 1, 2 and so on in the order they
        // are added.
        int index = 0;
        Map<String, String> bankMap = new HashMap<>();
        bankMap.put("0", CASH_DESK);
        for (ImportDocumentRecord account : currentAccounts) {
            String clientName = account.get("CLIENT_NAME");
            InfOrganization client = clients.get(clientName);
            // An unknown client name aborts before the ACCOUNTS list is replaced, so the input
            // rows stay as they were.
            if (client == null) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("Организация ")
                        .append(clientName)
                        .append(" не найдена среди клиентов данного ЦФК");
                makeError(result, errorMsg.toString());
                return;
            }
            Long clientId = client.getId();
            //Если в реквизитах плательщика не указаны счет и БИК банка, то подставляются все счета клиента;
            //иначе добавляется только указанный счет.
            if (isEmptyBankFields(account)) {
                if (!listClient.contains(clientId)) {
                    // Accounts are fetched with the filter values RUB, SETTLEMENT and ACTIVE, then
                    // grouped by bank identifier. Each account in a group is still handled one at
                    // a time.
                    List<InfAccount> clientAccounts = budgetOrderSource.getClientAccounts(clientId, "RUB", "SETTLEMENT", "ACTIVE");
                    Map<String, List<InfAccount>> accountMap = clientAccounts.stream().collect(Collectors.groupingBy(InfAccount::getBic));
                    for (Map.Entry<String, List<InfAccount>> entry : accountMap.entrySet()) {
                        for (InfAccount account1 : entry.getValue()) {
                            String accountBic = entry.getKey();
                            String accountAccount = account1.getAccount();
                            if (isNotAdded(accounts, accountBic, accountAccount, client.getId())) {
                                // computeIfAbsent asks the bank source once per distinct
                                // identifier in this pass, and "0" resolves to the cash desk name
                                // without any lookup.
                                String bankName = bankMap.computeIfAbsent(accountBic, bic -> bankSource.getBankName(accountBic));
                                addItemToAccountsList(accounts, client, accountBic, accountAccount, bankName, account1.getComments(), index++);
                            }
                        }
                    }
                    listClient.add(clientId);
                }
            } else {
                String accountBic = account.get("BANK_BIC");
                String accountAccount = account.get("ACCOUNT");
                if (isNotAdded(accounts, accountBic, accountAccount, client.getId())) {
                    String bankName = bankMap.computeIfAbsent(accountBic, bic -> bankSource.getBankName(accountBic));
                    String comment = null;
                    // For the identifier "0" no account lookup is made, so the comment stays null.
                    if (!"0".equals(accountBic)) {
                        InfAccountFilter filter = new InfAccountFilter();
                        filter.setClientId(clientId);
                        filter.setAccount(accountAccount);
                        filter.setBic(accountBic);
                        filter.addType(-1);
                        InfAccount infAccount = budgetOrderSource.getClientAccount(filter);
                        if (infAccount != null) {
                            comment = infAccount.getComments();
                        }
                    }
                    addItemToAccountsList(accounts, client, accountBic, accountAccount, bankName, comment, index++);
                }
            }
        }
        // Replacement happens only after the loop finishes without error. The rows built above are
        // then recreated in currentAccounts in the order they were added.
        currentAccounts.remove();
        for (ImportDocumentRecord account : accounts) {
            currentAccounts.createRecord(account);
        }
    }

    private String getRefId(ImportDocument document, IReferenceSource source) {
        String referenceName = document.get("BUDGET_CODES_REF_NAME");
        InfTopic referenceTopic = source.getReferenceTopic("budget_codes_ref", new InfFilter("NAME", referenceName));
        // Reads the lower-case "id" key. A null result here is what setBudgetCodesFields treats as
        // a missing reference.
        return referenceTopic.get("id");
    }

    /**
     * A row counts as empty only when both BANK_BIC and ACCOUNT are empty. If either is filled,
     * only the stated account is added.
     */
    private boolean isEmptyBankFields(ImportDocumentRecord record) {
        String[] fields = {"BANK_BIC", "ACCOUNT"};
        for (int i = 0; i < fields.length; i++) {
            if (!ImportUtils.isEmpty(record.get(fields[i]))) {
                return false;
            }
        }
        return true;
    }

    private void addItemToAccountsList(ImportDocumentList list,
                                       InfOrganization client,
                                       String accountBic,
                                       String accountAccount,
                                       String bankName,
                                       String comment,
                                       int orderNumber) {

        // orderNumber is passed to createRecord. ACCOUNT_COMMENTS may be put as null when no
        // matching account was found.
        ImportDocumentRecord clientItem = list.createRecord(orderNumber);
        clientItem.put("BANK_BIC", accountBic);
        clientItem.put("CLIENT_ID", String.valueOf(client.getId()));
        clientItem.put("CLIENT_NAME", client.getName());
        clientItem.put("BANK_NAME", bankName);
        clientItem.put("ACCOUNT", accountAccount);
        clientItem.put("ACCOUNT_COMMENTS", comment);
    }

    /**
     * Linear scan over the rows built so far. A row matches only if bank identifier, account and
     * client id string are all equal, so client 12 matches a stored CLIENT_ID of "12".
     */
    private boolean isNotAdded(ImportDocumentList list, String bankBic, String account, long clientId) {
        for (ImportDocumentRecord item : list) {
            if (item.get("BANK_BIC").equals(bankBic) &&
                    item.get("ACCOUNT").equals(account) &&
                    item.get("CLIENT_ID").equals(Long.toString(clientId))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every error path in this class goes through here and then returns.
     */
    private void makeError(ImportResult result, String message) {
        result.setMessage(message);
        result.setState(ImportResultState.ERROR);
    }
}
