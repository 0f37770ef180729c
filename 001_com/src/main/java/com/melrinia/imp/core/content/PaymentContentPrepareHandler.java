/*
 * Prepares imported payment documents in phases, all marked with @Phase and fed their sources
 * through @Inject parameters. adaptContent drops, trims or defaults fields according to client
 * properties. prepareContent then resolves the payment type and recipient data, computes the
 * charge flag, and fills the queue, payer bank data, contract and payer name, INN and KPP. The
 * class keeps no mutable state, so each step reads and writes only the ImportDocument it is given.
 * Inside prepareContent the charge flag, once computed, sends the document either to the own-payer
 * branch (fillPayerName, getKpp) or to the third-party branch (fillPayerNameForThirdPartyPayment,
 * correctThirdPartyFields).
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IContractSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Bean
public class PaymentContentPrepareHandler {
    /**
     * Client property read twice by needAddAddressToName and fillPayerName; the value "none" turns
     * off address appending for non-charge payments, and "fixed" forbids falling back to the
     * address taken from the original name.
     */
    private static final String ADD_PAYER_ADDRESS_PROPERTY = "documents.payment.add_payer_address";
    /**
     * CHARGE_CREATOR values for which getNamePostfix adds a client-type postfix when the client
     * type is 1, 2, 3 or 4.
     */
    private static final List<String> CREATORS_WITH_POSTFIX = Collections.unmodifiableList(Arrays.asList("02", "08", "13", "28", "31"));
    /**
     * Charge creators whose payer name is replaced by the client's full name even when
     * getNamePostfix returns null.
     */
    private static final List<String> CHARGE_CREATOR_FIO_OR_CLIENT_NAME = Collections.unmodifiableList(Arrays.asList("13", "16", "24", "30"));
    /**
     * Charge creators for which a charge payment can count as a tax paid for a third party,
     * provided PAYER_INN differs from the client's INN.
     */
    private static final List<String> THIRD_PARTY_CHARGE_CREATORS = Collections.unmodifiableList(Arrays.asList("01", "02", "08", "13", "24", "31"));
    /**
     * With these creators on a charge payment, an empty PAYER_INN is not filled with the client's
     * INN.
     */
    private static final List<String> CHARGE_CREATOR_NO_INN_PAYER_NAME_VALUES = Collections.unmodifiableList(Arrays.asList("03", "05", "19", "20", "27"));
    /**
     * With these creators fillPayerName starts from the document's own PAYER_NAME instead of the
     * client name.
     */
    private static final List<String> CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES = Collections.unmodifiableList(Arrays.asList("03", "05", "20", "27"));
    /**
     * RCPT_INN values cleared to "" on non-charge payments; they are compared as exact strings, so
     * " 0" would not match.
     */
    private static final List<String> EMPTY_INN_VALUES = Arrays.asList("0", "0000000000", "000000000000");
    /**
     * Client TYPE attribute values compared by getNamePostfix and
     * getNamePostfixForThirdPartyPayment.
     */
    private static final String INDIVIDUAL_ENTREPRENEUR = "1";
    private static final String NOTARY = "2";
    private static final String LAWYER = "3";
    private static final String FARM_HOUSEHOLD = "4";
    private static final String OTHER_INDIVIDUAL = "6";
    /**
     * Compared with RCPT_ACCOUNT in adaptContent; only an exact twenty-character match counts.
     */
    private static final String TWENTY_ZEROS = "00000000000000000000";
    private static final String CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";
    private static final String DOCUMENTS_PAYMENT_TERM_ENABLE = "documents.payment.term.enable";
    private static final String DOCUMENTS_PAYMENT_URGENT_PAYMENT_ENABLE = "documents.payment.urgent_payment.enable";
    private static final String DOCUMENTS_PAYMENT_PROLONGED_OPER_DAY_ENABLE = "documents.payment.prolonged_oper_day.enable";
    private static final String DOCUMENTS_PAYMENT_USE_CREDIT_ENABLE = "documents.payment.use_credit.enable";
    private static final String DOCUMENTS_PAYMENT_COUNTER_PAYMENT_ENABLE = "documents.payment.counter_payment.enable";
    /**
     * Creators for which a client of type 6 gets an empty postfix, so the name is still switched
     * to the full name but nothing is appended.
     */
    private static final List<String> CHARGE_CREATOR_OTHER_INDIVIDUAL_FIO_OR_CLIENT_NAME = Collections.unmodifiableList(Arrays.asList("02", "28", "29", "31"));
    /**
     * Creators that always need the client address in the payer name (see needAddressForCreator).
     */
    private static final List<String> CREATORS_WITH_ADDRESS = Arrays.asList("13", "16", "17", "24");
    /**
     * Creators that need the address only when the client INN has 12 characters, with extra
     * exclusions for "08" and "30".
     */
    private static final List<String> CREATORS_WITH_ADDRESS_AND_PHYS_INN = Arrays.asList("02", "08", "19", "28", "29", "30", "31");
    /**
     * Creators for which an empty KPP becomes "0" on charge payments, whatever the payer INN is.
     */
    private static final List<String> CORPORATE_CREATORS_WITH_ZERO_KPP = Arrays.asList("03", "13", "16", "17", "19", "20", "24");
    /**
     * Creators for which an empty KPP becomes "0" only when PAYER_INN has 12 characters or is "0".
     */
    private static final List<String> PHYS_CREATORS_WITH_ZERO_KPP = Arrays.asList("05", "27");
    /**
     * Nine zeros; mustBeEmptyKpp treats a KPP equal to this string as empty.
     */
    private static final String ALL_ZEROS_BANK_BIC = "000000000";
    @Fields(FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS)
    public static final List<String> EXCLUDE_FIELDS = Arrays.asList("PAYMENT_TYPE", "RCPT_BANK_NAME");
    /**
     * Extra required field returned only for the 1C import format.
     */
    private static final List<String> REQUIRED_1C_FIELDS = Arrays.asList("PAYER_ACCOUNT");

    @Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
    public List<String> getRequiredFieldsForValidate(@Inject ImportSession session) {
        if (ImportFormat._1C == session.getImportFormat()) {
            return REQUIRED_1C_FIELDS;
        }
        return null;
    }

    /**
     * Проверяем необходимость применения дальнейших фаз PREPARE_STATEMENT_NUM_PHASE и PREPARE_DOC_TYPE_PHASE
     *
     * @param session {@code ImportSession} - Информация о текущем импорте
     * @return {@code boolean}
     */
    @Phase(phase = PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE, strategy = PrepareContentPhaseStrategy.ENABLER_STRATEGY)
    public boolean enableFillNumAndDoc(@Inject ImportSession session) {
        // в том случае, если включен режим синхронизации, то генерацию номера и типа документа производить не нужно
        if (!session.isSynchronizeDocuments()) {
            // Numbering and document-type phases run only when document synchronization is off.
            return true;
        }
        return false;
    }

    /**
     * На первой фазе:
     * 1. Убираем поле ADVANCE_RETURN_DATE, если свойство documents.cur_monitoring.advance_return_date.enable = "false"
     * 2. Убираем поле TERM, если свойство documents.payment.term.enable = "false"
     * 3. Убираем поле RCPT_ACCOUNT, если оно состоит из нулей и свойство documents.payment.rcpt_account.all_zero.enabled = "false"
     * 4. Обрезаем поле PAYMENT_DETAILS, если оно больше поддерживаемой длины
     * 5. Устанавливаем значение по умолчанию (0) для полей
     * IS_URGENT_PAYMENT (свойство documents.payment.urgent_payment.enable = "true" и поле не заполнено)
     * IS_PROLONGED_OPER_DAY (свойство documents.payment.prolonged_oper_day.enable = "true" и поле не заполнено)
     * USE_CREDIT (свойство documents.payment.use_credit.enable = "true" и поле не заполнено)
     * COUNTER_PAYMENT (свойство documents.payment.counter_payment.enable = "true" и поле не заполнено)
     *
     * @param document           {@code ImportDocument} - Разбираемый документ
     * @param clientSource       {@code IClientSource} - Клиентский источник данных
     * @param fieldMeataDataSource {@code IFieldMetaSource} - Источник мета информации о полях документа
     */
    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument document, @Inject IClientSource clientSource,
                             @Inject IFieldMetaSource fieldMeataDataSource) {
        // Defaults to "true", so ADVANCE_RETURN_DATE is kept unless the property is explicitly
        // "false".
        String advanceReturnDateEnable = clientSource.getClientProperty(CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE, "true");
        if ("false".equals(advanceReturnDateEnable)) {
            document.remove("ADVANCE_RETURN_DATE");
        }
        // Defaults to "false", so TERM is removed unless the client has explicitly enabled it.
        String term = clientSource.getClientProperty(DOCUMENTS_PAYMENT_TERM_ENABLE, "false");
        if ("false".equals(term)) {
            document.remove("TERM");
        }
        String rcptBill = document.get("RCPT_ACCOUNT");
        if (TWENTY_ZEROS.equals(rcptBill)) {
            // Defaults to "true": an all-zero recipient account is kept unless this property is
            // set to "false".
            String enabled = clientSource.getClientProperty("documents.payment.rcpt_account.all_zero.enabled", "true");
            if ("false".equals(enabled)) {
                document.remove("RCPT_ACCOUNT");
            }
        }
        String fieldValue = document.get("PAYMENT_DETAILS");
        if (!ImportUtils.isEmpty(fieldValue)) {
            // Cuts to the length in the field metadata; for example, with a length of 210, a
            // 250-character value keeps its first 210 characters.
            int maxFieldLen = fieldMeataDataSource.getFieldInfo("PAYMENT_DETAILS").getFieldLength();
            if (fieldValue.length() > maxFieldLen) {
                document.put("PAYMENT_DETAILS", fieldValue.substring(0, maxFieldLen));
            }
        }
        // Each of the four flag properties defaults to "false", and "0" is written only when the
        // flag is enabled and the field is empty, so a value given in the file is never
        // overwritten.
        fieldValue = clientSource.getClientProperty(DOCUMENTS_PAYMENT_URGENT_PAYMENT_ENABLE, "false");
        if ("true".equals(fieldValue) && ImportUtils.isEmpty(document.get("IS_URGENT_PAYMENT"))) {
            document.put("IS_URGENT_PAYMENT", "0");
        }
        fieldValue = clientSource.getClientProperty(DOCUMENTS_PAYMENT_PROLONGED_OPER_DAY_ENABLE, "false");
        if ("true".equals(fieldValue) && ImportUtils.isEmpty(document.get("IS_PROLONGED_OPER_DAY"))) {
            document.put("IS_PROLONGED_OPER_DAY", "0");
        }
        fieldValue = clientSource.getClientProperty(DOCUMENTS_PAYMENT_USE_CREDIT_ENABLE, "false");
        if ("true".equals(fieldValue) && ImportUtils.isEmpty(document.get("USE_CREDIT"))) {
            document.put("USE_CREDIT", "0");
        }
        fieldValue = clientSource.getClientProperty(DOCUMENTS_PAYMENT_COUNTER_PAYMENT_ENABLE, "false");
        if ("true".equals(fieldValue) && ImportUtils.isEmpty(document.get("COUNTER_PAYMENT"))) {
            document.put("COUNTER_PAYMENT", "0");
        }
    }

    /**
     * Производит корректировку значений некоторых полей платежных документов
     * 1. Установка полей PAYMENT_TYPE и PAYMENT_TYPE_CODE
     * 2. Заполнение полей RCPT_BANK_BIC, RCPT_KPP, RCPT_NAME в том случае, если свойство documents.payment.import.fill_recipient_from_ref у клиента равно "true"
     * 3. Нулевые KPP, RCPT_KPP и RCPT_INN сбрасываются если IS_CHARGE <> 1
     * 4. Заполнение поля QUEUE. Если поле не определено, то получаем максимальное значение очереди
     * 5. Поле TYPE_OPER по умолчанию присваивается значение = 01
     * 6. Заполнение поля PAYER_BANK_BIC по счету плательщика, если БИК не указан
     * 7. Заполнение поля PAYER_ACCOUNT рублевым счетом по БИК, если счет не указан
     * 8. Корректировка банковских реквизитов плательщика и получателя, заполнение данных договора
     * 9. Заполнение полей PAYER_NAME и КПП плательщика необходимыми данными
     *
     * @param document           {@code ImportDocument} - Разбираемый документ
     * @param clientSource       {@code IClientSource} - Клиентский источник данных
     * @param paymentSource      {@code IPaymentSource} - Источник дополнительных данных по платежным документам
     * @param referenceSource    {@code IReferenceSource} - Источник данных по справочникам
     * @param accountSource      {@code IAccountSource} - Источник счетов клиента
     * @param contractSource     {@code IContractSource} - Источник данных договоров клиента
     * @param bankInfoCorrector  {@code BankInfoCorrector} - Корректор реквизитов банков
     */
    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document,
                               @Inject IClientSource clientSource,
                               @Inject IPaymentSource paymentSource,
                               @Inject IReferenceSource referenceSource,
                               @Inject IAccountSource accountSource,
                               @Inject IContractSource contractSource,
                               @Inject BankInfoCorrector bankInfoCorrector) {
        // Looks the value up first as a payment type name; only if no reference entry matches is
        // PAYMENT_TYPE_CODE tried as a code. If neither matches, both fields keep their imported
        // values.
        if (!setPaymentTypeParams(document, "type", document.get("PAYMENT_TYPE", ""), referenceSource)) {
            setPaymentTypeParams(document, "code", document.get("PAYMENT_TYPE_CODE", ""), referenceSource);
        }
        // Runs before the charge check because it can change or clear RCPT_BANK_BIC, which
        // isCharge reads.
        if ("true".equals(clientSource.getClientProperty("documents.payment.import.fill_recipient_from_ref"))) {
            fillRecipientFromRef(document, referenceSource);
        }
        // Defaults to "" so the list lookups below never see null.
        String chargeCreator = document.get("CHARGE_CREATOR", "");
        boolean isCharge = paymentSource.isCharge(document.get("RCPT_ACCOUNT"), document.get("RCPT_BANK_BIC"), chargeCreator,
                ImportUtils.parseDate(document.get("DATE_DOC")));
        // IS_CHARGE is written as "1" or "0" and drives most of the later branches.
        document.put("IS_CHARGE", isCharge ? "1" : "0");
        if (!isCharge) {
            // For non-charge payments a KPP of "0" or nine zeros becomes ""; for example, KPP
            // "000000000" is stored as "".
            String field = document.get("KPP");
            document.put("KPP", mustBeEmptyKpp(field) ? "" : field);
            field = document.get("RCPT_KPP");
            document.put("RCPT_KPP", mustBeEmptyKpp(field) ? "" : field);
            field = document.get("RCPT_INN");
            document.put("RCPT_INN", EMPTY_INN_VALUES.contains(field) ? "" : field);
        }
        // A given QUEUE is normalised through ImportUtils.formatNumber; a missing one is replaced
        // by the largest value in the payment-queue thesaurus.
        String fieldValue = document.get("QUEUE");
        // если приоритет платежа не указан, то берем значение по умолчанию. Максимальное из возможных
        document.put("QUEUE", !ImportUtils.isEmpty(fieldValue) ? ImportUtils.formatNumber(fieldValue) : getMaxQueueValue(referenceSource));

        // по умолчанию все платежи собственные
        document.put("TYPE_OPER", document.get("TYPE_OPER", "01"));

        // заполняем БИК и счет плательщика
        fillPayerBankBicAndAccount(document, accountSource);

        // The corrector receives only field names; it runs after fillPayerBankBicAndAccount has
        // had a chance to fill PAYER_BANK_BIC. The recipient call passes an extra true flag.
        bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        bankInfoCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC", true);

        // Either clears the contract fields or tries to resolve CONTRACT_ID from number and date.
        prepareContract(document, contractSource);

        // The client's INN is compared with PAYER_INN below and also used as the default
        // PAYER_INN.
        String inn = clientSource.getClientField(ClientFieldKey.INN);
        // проверяем, является ли платеж уплатой налога за третье лицо
        boolean taxForThirdParty = isCharge && THIRD_PARTY_CHARGE_CREATORS.contains(chargeCreator) &&
                !inn.equals(document.get("PAYER_INN"));
        // для банков-корреспондентов признак уплаты за третье лицо не устанавливается
        taxForThirdParty = taxForThirdParty && !clientSource.isBankCorrespondent();
        // For example, a charge with creator "01" whose PAYER_INN differs from the client INN,
        // sent by a client that is not a correspondent bank, gets IS_TAX_FOR_THIRD_PARTY = "1".
        document.put("IS_TAX_FOR_THIRD_PARTY", taxForThirdParty ? "1" : "0");
        if (!taxForThirdParty) {
            // Correspondent banks skip both INN defaulting and payer name rewriting, but their KPP
            // is still resolved by getKpp.
            if (!clientSource.isBankCorrespondent()) {
                // The client INN fills an empty PAYER_INN on non-charge payments, and on charges
                // unless the creator is in CHARGE_CREATOR_NO_INN_PAYER_NAME_VALUES.
                if (ImportUtils.isEmpty(document.get("PAYER_INN")) &&
                        (!isCharge || !CHARGE_CREATOR_NO_INN_PAYER_NAME_VALUES.contains(chargeCreator))) {
                    document.put("PAYER_INN", inn);
                }
                // заполняем наименование плательщика внутри метода fillPayerName
                fillPayerName(document, chargeCreator, isCharge, clientSource, accountSource);
            }
            // Runs after PAYER_INN is settled, because getKpp uses PAYER_INN to decide whether a
            // zero KPP applies.
            String kpp = getKpp(document, isCharge, clientSource);
            document.put("KPP", kpp);
        } else {
            // Third-party payments always take the client name rather than the imported
            // PAYER_NAME, and then get zero defaults for INN and KPP.
            fillPayerNameForThirdPartyPayment(document, clientSource, accountSource);
            correctThirdPartyFields(document, chargeCreator);
        }
    }

    /**
     * Scans the payment type reference for the first entry whose fieldName attribute equals the
     * value case-insensitively, then writes both PAYMENT_TYPE and PAYMENT_TYPE_CODE from that
     * entry, so their spelling follows the reference. Returns false, changing nothing, when no
     * entry matches.
     */
    private boolean setPaymentTypeParams(ImportDocument document, String fieldName, String paymentTypeValue, IReferenceSource referenceSource) {
        // заполняем PAYMENT_TYPE и PAYMENT_TYPE_CODE по параметру
        for (InfTopic topic : referenceSource.getPaymentTypesRef()) {
            String value = (String) topic.get(fieldName);
            if (paymentTypeValue.equalsIgnoreCase(value)) {
                document.put("PAYMENT_TYPE_CODE", "code".equals(fieldName) ? value : (String) topic.get("code"));
                document.put("PAYMENT_TYPE", "type".equals(fieldName) ? value : (String) topic.get("type"));
                return true;
            }
        }
        return false;
    }

    /**
     * Fills whichever of payer account and payer BIC is missing from the other. When both are
     * empty nothing can be derived; when both are present neither lookup runs, so at most one
     * lookup happens.
     */
    private void fillPayerBankBicAndAccount(ImportDocument document, IAccountSource accountSource) {
        String payerAccount = document.get("PAYER_ACCOUNT");
        String payerBankBic = document.get("PAYER_BANK_BIC");
        if (ImportUtils.isEmpty(payerAccount) && ImportUtils.isEmpty(payerBankBic)) {
            return;
        }
        if (ImportUtils.isEmpty(payerAccount)) {
            // A missing account is taken from the first client account with this BIC, type 0 and
            // currency RUB; an empty result leaves PAYER_ACCOUNT empty.
            List<InfAccount> accounts = accountSource.getAccounts(
                    new InfAccountFilter().setBic(payerBankBic).addType(0).setCurrency("RUB"));
            if (!accounts.isEmpty()) {
                document.put("PAYER_ACCOUNT", accounts.get(0).getAccount());
            }
        }
        if (ImportUtils.isEmpty(payerBankBic)) {
            // A missing BIC is taken from the first account matching PAYER_ACCOUNT with state 2.
            List<InfAccount> accounts = accountSource.getAccounts(
                    new InfAccountFilter().setAccount(payerAccount).addState(2));
            if (!accounts.isEmpty()) {
                document.put("PAYER_BANK_BIC", accounts.get(0).getBic());
            }
        }
    }

    /**
     * Without a contract license, all three contract fields are cleared. Otherwise CONTRACT_ID is
     * set only when number and date are present, the date parses with ImportUtils' formatter, and
     * exactly one contract matches. Any other outcome leaves the fields as imported.
     */
    private void prepareContract(ImportDocument document, IContractSource contractSource) {
        if (!contractSource.hasContractLicense()) {
            document.put("CONTRACT_NUM", "");
            document.put("CONTRACT_ID", "");
            document.put("CONTRACT_CONCLUDE_DATE", "");
            return;
        }
        String contractNum = document.get("CONTRACT_NUM");
        String contractConcludeDate = document.get("CONTRACT_CONCLUDE_DATE");
        if (ImportUtils.isEmpty(contractNum) || ImportUtils.isEmpty(contractConcludeDate)) {
            return;
        }
        Date contractConcDate;
        try {
            contractConcDate = ImportUtils.getDateFormatter().parse(contractConcludeDate);
        } catch (ParseException e) {
            return;
        }
        List<Long> contractIds = contractSource.findContractIdList(new InfContractFilter(contractNum, contractConcDate));
        if (!contractIds.isEmpty() && contractIds.size() == 1) {
            document.put("CONTRACT_ID", String.valueOf(contractIds.get(0)));
        }
    }

    /**
     * Returns the client-type postfix for a payer name on charge payments, "" for type 6 with its
     * own creator list, or null when no rule applies. Creator "17" always gives " (ИП)" regardless
     * of client type. For example, type "2" with creator "08" gives " (нотариус)", while type "2"
     * with creator "16" gives null.
     */
    private String getNamePostfix(String chargeCreator, IClientSource clientSource) {
        String clientType = clientSource.getClientAttribute(ClientFieldKey.TYPE).getAsString();
        if ((INDIVIDUAL_ENTREPRENEUR.equals(clientType) && CREATORS_WITH_POSTFIX.contains(chargeCreator)) ||
                "17".equals(chargeCreator)) {
            return " (ИП)";
        } else if ((NOTARY.equals(clientType) && CREATORS_WITH_POSTFIX.contains(chargeCreator))) {
            return " (нотариус)";
        } else if ((LAWYER.equals(clientType) && CREATORS_WITH_POSTFIX.contains(chargeCreator))) {
            return " (адвокат)";
        } else if ((FARM_HOUSEHOLD.equals(clientType) && CREATORS_WITH_POSTFIX.contains(chargeCreator))) {
            return " (КФХ)";
        } else if ((OTHER_INDIVIDUAL.equals(clientType) && CHARGE_CREATOR_OTHER_INDIVIDUAL_FIO_OR_CLIENT_NAME.contains(chargeCreator))) {
            return "";
        }
        return null;
    }

    /**
     * Same postfixes as getNamePostfix, but chosen by client type alone, because every third-party
     * payment gets one; unknown types give null.
     */
    private String getNamePostfixForThirdPartyPayment(IClientSource clientSource) {
        String clientType = clientSource.getClientAttribute(ClientFieldKey.TYPE).getAsString();
        if (INDIVIDUAL_ENTREPRENEUR.equals(clientType)) {
            return " (ИП)";
        } else if (NOTARY.equals(clientType)) {
            return " (нотариус)";
        } else if (LAWYER.equals(clientType)) {
            return " (адвокат)";
        } else if (FARM_HOUSEHOLD.equals(clientType)) {
            return " (КФХ)";
        } else if (OTHER_INDIVIDUAL.equals(clientType)) {
            return "";
        }
        return null;
    }

    /**
     * An INN counts as an individual's when its trimmed length is 12; a null INN becomes "" and
     * gives false.
     */
    private boolean isPhysInn(IClientSource clientSource) {
        String inn = clientSource.getClientField(ClientFieldKey.INN);
        inn = ImportUtils.trimToEmpty(inn);
        return inn.length() == 12;
    }

    private boolean mustBeEmptyKpp(String kpp) {
        // проверяем, нужно ли устанавливать значение КПП в правильное пустое значение
        return ("0".equals(kpp) || ALL_ZEROS_BANK_BIC.equals(kpp));
    }

    /**
     * Extracts the text between the last pair of "//" markers at the very end of the name. For
     * example, "Ivanov//Moscow//" yields "Moscow". Returns null when the name does not end with
     * "//".
     */
    private String getAddressFromName(String clientName) {
        Pattern pattern = Pattern.compile(".*//(.*)//$");
        Matcher matcher = pattern.matcher(clientName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Creators in CREATORS_WITH_ADDRESS always need the address. For the second list the client
     * INN must have 12 characters, creator "08" is excluded for client type 6, and creator "30" is
     * kept only for type 6. Every other creator gives false.
     */
    private boolean needAddressForCreator(String chargeCreator, IClientSource clientSource) {
        if (CREATORS_WITH_ADDRESS.contains(chargeCreator)) {
            return true;
        }
        String clientType = clientSource.getClientAttribute(ClientFieldKey.TYPE).getAsString();
        if (CREATORS_WITH_ADDRESS_AND_PHYS_INN.contains(chargeCreator) &&
                !("08".equals(chargeCreator) && OTHER_INDIVIDUAL.equals(clientType)) &&
                !("30".equals(chargeCreator) && !OTHER_INDIVIDUAL.equals(clientType))) {
            return isPhysInn(clientSource);
        }
        return false;
    }

    private String getClientAddress(IClientSource clientSource) {
        // Only the value "actual" selects the actual address; any other value, or none, uses the
        // registered ADDRESS field.
        String addressType = clientSource.getClientProperty("documents.payment.payer_address_type");
        if ("actual".equals(addressType)) {
            return clientSource.getClientField(ClientFieldKey.FACT_ADDRESS);
        }
        return clientSource.getClientField(ClientFieldKey.ADDRESS);
    }

    /**
     * A non-charge payer name gets an address only when the mode is not "none" and AMOUNT parses
     * and strictly exceeds the identification threshold, which defaults to 15000.00. A
     * foreign-account pattern must also match, and both BICs must be 9 characters. For example,
     * AMOUNT 15000.00 fails, while 15000.01 passes the amount check. Any unparsable number yields
     * false.
     */
    private boolean needAddAddressToName(ImportDocument document, IClientSource clientSource) {
        String addAddressToPayer = clientSource.getClientProperty(ADD_PAYER_ADDRESS_PROPERTY);
        if ("none".equalsIgnoreCase(addAddressToPayer)) {
            return false;
        }
        String amountStr = document.get("AMOUNT");
        if (ImportUtils.isEmpty(amountStr)) {
            return false;
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountStr);
        } catch (NumberFormatException e) {
            return false;
        }
        String identificationRequiredAmount = clientSource.getClientProperty("documents.payment.identification_required_amount", "15000.00");
        BigDecimal identRequiredAmount;
        try {
            identRequiredAmount = new BigDecimal(identificationRequiredAmount);
        } catch (NumberFormatException e) {
            return false;
        }
        if (amount.compareTo(identRequiredAmount) <= 0) {
            // сумма документа не превышает порогового значения
            return false;
        }
        if (!hasForeignAccount(document, clientSource)) {
            // документ не с иностранным счетами
            return false;
        }
        String rcptBankBic = document.get("RCPT_BANK_BIC");
        String payerBankBic = document.get("PAYER_BANK_BIC");
        if (ImportUtils.isEmpty(rcptBankBic) || ImportUtils.isEmpty(payerBankBic) ||
                rcptBankBic.length() != 9 || payerBankBic.length() != 9) {
            return false;
        }
        return true;
    }

    /**
     * Builds one regex from the comma-separated codes, keeping only those of exactly 5 characters.
     * Each code must start a word followed by 15 digits. For example, "12345, 6789, 67890" gives
     * ".*\b(12345|67890)[0-9]{15}\b.*". The pattern is matched against the recipient account, name
     * and payment details, and false is returned if any of them is null.
     */
    private boolean hasForeignAccount(ImportDocument document, IClientSource clientSource) {
        String foreignCoreAccCodes = clientSource.getClientProperty("documents.payment.foreign_bank_acc");
        if (ImportUtils.isEmpty(foreignCoreAccCodes)) {
            return false;
        }
        String rcptName = document.get("RCPT_NAME");
        String rcptBill = document.get("RCPT_ACCOUNT");
        String paymentDetails = document.get("PAYMENT_DETAILS");
        if (rcptName == null || rcptBill == null || paymentDetails == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        String[] accCodes = foreignCoreAccCodes.split(",");
        for (String code : accCodes) {
            code = code.trim();
            if (code.length() == 5) {
                sb.append(sb.length() == 0 ? "" : "|").append(code);
            }
        }
        Pattern pattern = Pattern.compile(new StringBuilder(".*\\b(")
                .append(sb.toString())
                .append(")[0-9]{15}\\b.*").toString());
        return pattern.matcher(rcptBill).matches() ||
                pattern.matcher(rcptName).matches() || pattern.matcher(paymentDetails).matches();
    }

    /**
     * Produces the "name//address//" form that getAddressFromName parses back.
     */
    private String makePayerNameWithAddress(String payerName, String address) {
        return payerName + "//" + address + "//";
    }

    /**
     * For charges an explicit KPP wins. An empty one becomes "0" for the zero-KPP creators,
     * otherwise the client's KPP is used. For example, creator "05" with a 12-character PAYER_INN
     * gives "0". For non-charges, when KPP editing is disabled, an empty KPP, or one not contained
     * in the client's KPP_ADDON text, is replaced by the client's KPP. In all other cases the
     * trimmed imported KPP is kept.
     */
    private String getKpp(ImportDocument document, boolean isCharge, IClientSource clientSource) {
        String kpp = document.get("KPP");
        kpp = ImportUtils.trimToEmpty(kpp);
        if (isCharge) {
            if (!ImportUtils.isEmpty(kpp)) {
                return kpp;
            }
            String payerInn = ImportUtils.trimToEmpty(document.get("PAYER_INN"));
            boolean payerIsIndividual = (payerInn.length() == 12 || "0".equals(payerInn));
            String chargeCreator = document.get("CHARGE_CREATOR", "");
            if (CORPORATE_CREATORS_WITH_ZERO_KPP.contains(chargeCreator) ||
                    (payerIsIndividual && PHYS_CREATORS_WITH_ZERO_KPP.contains(chargeCreator))) {
                return "0";
            }
            return clientSource.getClientField(ClientFieldKey.KPP);
        } else {
            boolean canNotChangeKpp = "false".equals(clientSource.getClientProperty("documents.cln_kpp.can_edit"));
            if (canNotChangeKpp) {
                if (ImportUtils.isEmpty(kpp) ||
                        !ImportUtils.trimToEmpty(clientSource.getClientField(ClientFieldKey.KPP_ADDON)).contains(kpp)) {
                    return clientSource.getClientField(ClientFieldKey.KPP);
                }
            }
        }
        return kpp;
    }

    private void fillPayerName(ImportDocument document, String chargeCreator, boolean isCharge, IClientSource clientSource,
                               IAccountSource accountSource) {
        // Creators in the ignore list keep the imported PAYER_NAME; all others start from the
        // client name.
        String paymentName = document.get("PAYER_NAME");
        if (!CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES.contains(chargeCreator)) {
            paymentName = clientSource.getClientName();
        }
        // With no name there is nothing to rewrite, and PAYER_NAME is left as it is.
        if (paymentName == null) {
            return;
        }
        // Any trailing "//address//" is removed first, so postfixes are appended to the bare name
        // and the address can be added back once at the end.
        String payerAddress = getAddressFromName(paymentName);
        paymentName = paymentName.replace("//" + payerAddress + "//", "");
        String postfix = null;
        // The assignment inside the condition runs only for charges; for non-charges postfix stays
        // null. The name switches to the full name when a postfix exists or the creator is in
        // CHARGE_CREATOR_FIO_OR_CLIENT_NAME.
        if (isCharge && ((postfix = getNamePostfix(chargeCreator, clientSource)) != null ||
                CHARGE_CREATOR_FIO_OR_CLIENT_NAME.contains(chargeCreator))) {
            // меняем платежное наименование на ФИО клиента
            paymentName = correctPayerName(paymentName, clientSource);
        }
        paymentName = addDuPostfix(document, paymentName, accountSource);
        // The contains check keeps an already present postfix from being added twice.
        if (isCharge && postfix != null && !paymentName.contains(postfix)) {
            paymentName = paymentName + postfix;
        }
        if (!ImportUtils.isEmpty(payerAddress) && !(isCharge ? needAddressForCreator(chargeCreator, clientSource)
                : needAddAddressToName(document, clientSource))) {
            paymentName = makePayerNameWithAddress(paymentName, payerAddress);
        }
        // обработка документов с признаком уплаты налога
        String clientAddress = getClientAddress(clientSource);
        if (isCharge) {
            if (needAddressForCreator(chargeCreator, clientSource)) {
                // Returning here skips the final put, so PAYER_NAME keeps its value from before
                // this method, without postfix or address.
                if (ImportUtils.isEmpty(clientAddress) || paymentName.length() + clientAddress.length() > 156) {
                    return;
                }
                paymentName = makePayerNameWithAddress(paymentName, clientAddress);
            }
        } else {
            if (needAddAddressToName(document, clientSource)) {
                // адрес клиента добавляется, если помещается в 156 знаков,
                // иначе (кроме режима "fixed") - адрес, указанный в исходном наименовании
                if ((paymentName + clientAddress).length() > 156 || ImportUtils.isEmpty(clientAddress)) {
                    // Falls back to the address from the original name only outside "fixed" mode
                    // and only when that name and address together fit in 156 characters;
                    // otherwise the method returns without writing PAYER_NAME.
                    if (!"fixed".equalsIgnoreCase(clientSource.getClientProperty(ADD_PAYER_ADDRESS_PROPERTY)) &&
                            paymentName.length() < 156 && !ImportUtils.isEmpty(payerAddress) &&
                            (payerAddress + paymentName).length() <= 156) {
                        paymentName = makePayerNameWithAddress(paymentName, payerAddress);
                    } else {
                        return;
                    }
                } else {
                    paymentName = makePayerNameWithAddress(paymentName, clientAddress);
                }
            }
        }
        document.put("PAYER_NAME", paymentName);
    }

    private void fillPayerNameForThirdPartyPayment(ImportDocument document, IClientSource clientSource,
                                                   IAccountSource accountSource) {
        // Starts from the client name instead of PAYER_NAME, and for a client type with a postfix
        // switches to the full name plus postfix.
        String payerName = clientSource.getClientName();
        String postfix;
        if ((postfix = getNamePostfixForThirdPartyPayment(clientSource)) != null) {
            // меняем платежное наименование на ФИО клиента
            payerName = correctPayerName(payerName, clientSource);
            if (!payerName.endsWith(postfix)) {
                payerName += postfix;
            }
        }
        payerName = addDuPostfix(document, payerName, accountSource);
        document.put("PAYER_NAME", payerName);
    }

    /**
     * When the payer's BIC and account match a client account of type 6, " Д.У." is appended once,
     * followed by that account's comments if it has any. Otherwise the name is returned unchanged.
     */
    private String addDuPostfix(ImportDocument document, String payerName, IAccountSource accountSource) {
        InfAccount aSpecialAccount = accountSource.findAccount(new InfAccountFilter()
                .setBic(document.get("PAYER_BANK_BIC"))
                .setAccount(document.get("PAYER_ACCOUNT"))
                .addType(6));
        if (aSpecialAccount != null) {
            if (!payerName.contains(" Д.У.")) {
                payerName = payerName + " Д.У.";
            }
            String comments = aSpecialAccount.getComments();
            if (!ImportUtils.isEmpty(comments)) {
                payerName = payerName + " " + comments;
            }
        }
        return payerName;
    }

    /**
     * Builds "Last First Middle" from the client fields, skipping empty parts. If both last and
     * first names are empty, the given name is returned even when a middle name exists.
     */
    private String correctPayerName(String payerName, IClientSource clientSource) {
        String lastName = clientSource.getClientField(ClientFieldKey.LAST_NAME);
        String firstName = clientSource.getClientField(ClientFieldKey.FIRST_NAME);
        String middleName = clientSource.getClientField(ClientFieldKey.MIDDLE_NAME);
        if (ImportUtils.isEmpty(lastName) && ImportUtils.isEmpty(firstName)) {
            return payerName;
        }
        StringBuilder sb = new StringBuilder();
        if (!ImportUtils.isEmpty(lastName)) {
            sb.append(lastName).append(" ");
        }
        if (!ImportUtils.isEmpty(firstName)) {
            sb.append(firstName).append(" ");
        }
        if (!ImportUtils.isEmpty(middleName)) {
            sb.append(middleName);
        }
        return sb.toString().trim();
    }

    /**
     * Third-party charges: an empty PAYER_INN becomes "0" for creators "13" and "24", and an empty
     * KPP becomes "0" for every creator except "01".
     */
    private void correctThirdPartyFields(ImportDocument document, String chargeCreator) {
        String payerInn = document.get("PAYER_INN", "");
        if (ImportUtils.isEmpty(payerInn)) {
            if ("13".equals(chargeCreator) || "24".equals(chargeCreator)) {
                document.put("PAYER_INN", "0");
            }
        }
        String kpp = document.get("KPP", "");
        if (ImportUtils.isEmpty(kpp)) {
            if (!"01".equals(chargeCreator)) {
                document.put("KPP", "0");
            }
        }
    }

    /**
     * Takes the largest "value" of the payment-queue thesaurus, compared by its String.valueOf
     * text rather than numerically, and falls back to "5" when the thesaurus is empty.
     */
    private String getMaxQueueValue(IReferenceSource referenceSource) {
        return (String) referenceSource.getThesaurus("entity/payment", "ref/payment-queue").stream()
                .map(topic -> topic.get("value")).max(Comparator.comparing(String::valueOf)).orElse("5");
    }

    /**
     * Fills recipient data from the recipients reference by RCPT_INN. An entry whose BILL equals
     * RCPT_ACCOUNT is preferred and also supplies RCPT_BANK_BIC. If none matches, or no account is
     * given, the first entry found by INN is used and the recipient bank fields are cleared. Name
     * and KPP always come from the chosen entry, even when it holds null for them.
     */
    private void fillRecipientFromRef(ImportDocument document, IReferenceSource referenceSource) {
        String rcptInn = document.get("RCPT_INN");
        if (ImportUtils.isEmpty(rcptInn)) {
            return;
        }
        InfReference references = referenceSource.getReference("recipients", new InfFilter("INN", rcptInn));
        if (references.isEmpty()) {
            return;
        }
        InfTopic foundRecipient = references.get(0);
        String rcptBill = document.get("RCPT_ACCOUNT");
        if (!ImportUtils.isEmpty(rcptBill)) {
            InfTopic foundByAccount = references.find(new InfFilter("BILL", rcptBill));
            if (foundByAccount != null) {
                foundRecipient = foundByAccount;
                document.put("RCPT_BANK_BIC", foundRecipient.get("BIC", null));
            } else {
                clearRcptBankFields(document);
            }
        } else {
            clearRcptBankFields(document);
        }
        document.put("RCPT_NAME", foundRecipient.get("NAME", null));
        document.put("RCPT_KPP", foundRecipient.get("KPP", null));
    }

    /**
     * Clears BIC, bank name and correspondent account together, so no bank data is left over from
     * the file.
     */
    private void clearRcptBankFields(ImportDocument document) {
        document.put("RCPT_BANK_BIC", "");
        document.put("RCPT_BANK_NAME", "");
        document.put("RCPT_BANK_ACC", "");
    }
}
