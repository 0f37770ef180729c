/*
 * Adapts and completes a currency payment document in two phases. In the adapt phase it removes
 * ADVANCE_RETURN_DATE from every OPERATIONS record when a client property turns it off, and
 * removes the client's Russian bank name and BIC for bank correspondents. In the prepare phase it
 * fills client data, derives the client bank BIC and name, completes country name and code pairs
 * for the client, the banks and the recipient, and rebuilds address strings for four field
 * prefixes. Every step reads and writes the one injected ImportDocument, so the order of steps
 * matters.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Удаляет лишние поля
 * 1. наличие поля в конфигурации
 * 2. настройкой documents.cur_monitoring.advance_return_date.enable
 */
@Bean
public class CurrencyPaymentContentPrepareHandler {

    /**
     * Список устаревших полей электронных валютных контрактов.
     */
    @Fields(FieldsType.UNUSED_FIELDS)
    public static final List<String> OLD_CURRENCY_MONITORING_FIELDS = Arrays.asList(
            "BARGAIN_PASSPORT", "CONTRACT", "ADVANCE_RETURN_DATE", "DOC_PROV_TYPE",
            "EXPECTED_DATE", "CONTRACT_DATE", "CO_CODE"
    );

    /**
     * Only the exact value "false" switches ADVANCE_RETURN_DATE off; "true" is passed as the
     * second argument when it is read.
     */
    private static final String CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";
    /**
     * A non-empty value of this property is copied into RESTRICTION_CONFIRMATION.
     */
    private static final String RESTRICTION_CONFIRMATION = "documents.currency_payment.restriction_confirmation";

    /**
     * fillStructuredAddress joins these suffixes in this order, and removeAddressFields removes
     * all twelve.
     */
    private static final List<String> ADDRESS_ELEMENTS = Arrays.asList("REGION", "DISTRICT", "CITY_DISTRICT",
            "STREET", "BUILDING_NUMBER", "BUILDING_NAME", "FLOOR", "ROOM",
            "POST_INDEX", "POST_BOX", "DEPARTMENT", "SUB_DEPARTMENT");

    /**
     * Subset read by fillBaseAddress; REGION, DISTRICT, POST_BOX, DEPARTMENT and SUB_DEPARTMENT
     * never reach the joined string there.
     */
    private static final List<String> CITY_ADDRESS_ELEMENTS = Arrays.asList("CITY_DISTRICT",
            "STREET", "BUILDING_NUMBER", "BUILDING_NAME", "FLOOR", "ROOM",
            "POST_INDEX");


    /**
     * Each prefix keeps its trailing underscore and is joined directly to a suffix, e.g. "RCPT_" +
     * "STREET" gives RCPT_STREET and "RCPT_" + "ADDR" gives RCPT_ADDR.
     */
    private static final List<String> ADDRESS_PREFIX = Arrays.asList("INTERMED_BNK_", "RCPT_BNK_", "RCPT_", "CLN_");

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument document, @Inject IClientSource clientSource) {
        if ("false".equals(clientSource.getClientProperty(CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE, "true"))) {
            for (ImportDocumentRecord record : document.getListField("OPERATIONS")) {
                record.remove("ADVANCE_RETURN_DATE");
            }
        }

        if (clientSource.isBankCorrespondent()) {
            document.remove("CLN_BNK_RUS_NAME");
            document.remove("CLN_BNK_RUS_BIC");
        }
    }


    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document, @Inject IClientSource clientSource,
                               @Inject IAccountSource accountSource,
                               @Inject IReferenceSource referenceSource) {
        String restrictionConfirmation;
        if (!ImportUtils.isEmpty(restrictionConfirmation = clientSource.getClientProperty(RESTRICTION_CONFIRMATION))) {
            document.put("RESTRICTION_CONFIRMATION", restrictionConfirmation);
        }

        // For non-correspondents, INN, country code and country always come from the client
        // source, while city and address replace the imported ones only when the client source has
        // a non-empty English value.
        if (!clientSource.isBankCorrespondent()) {
            document.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));

            document.put("CLN_COUNTRY_CODE", clientSource.getClientField(ClientFieldKey.COUNTRY_CODE));
            document.put("CLN_COUNTRY", clientSource.getClientField(ClientFieldKey.ENG_COUNTRY));

            String eng_city;
            if (!ImportUtils.isEmpty(eng_city = clientSource.getClientField(ClientFieldKey.ENG_CITY))) {
                document.put("CLN_CITY", eng_city);
            }

            String eng_address;
            if (!ImportUtils.isEmpty(eng_address = clientSource.getClientField(ClientFieldKey.ENG_ADDRESS))) {
                document.put("CLN_ADDR", eng_address);
            }

            // BRANCH_BNK_NAME is set to null for every non-correspondent document.
            document.put("BRANCH_BNK_NAME", null);
            String bic;
            String account;
            List<?> accounts;
            // The BIC is derived only when the document has none, CLN_ACCOUNT is set and exactly
            // one account matches; zero or several matches leave it empty. Either way, bic ends up
            // holding the value the next step uses.
            if (ImportUtils.isEmpty(bic = document.get("CLN_BNK_RUS_BIC")) &&
                    !ImportUtils.isEmpty(account = document.get("CLN_ACCOUNT")) &&
                    (accounts = accountSource.getAccounts(new InfAccountFilter().setAccount(account))).size() == 1)
                document.put("CLN_BNK_RUS_BIC", bic = ((InfAccount) accounts.get(0)).getBic());

            // The bank name is looked up in the bank_branches topic by BIK only when the document
            // has no name, using the given or derived BIC.
            if (ImportUtils.isEmpty(document.get("CLN_BNK_RUS_NAME")) &&
                    !ImportUtils.isEmpty(bic))
                document.put("CLN_BNK_RUS_NAME", referenceSource.getReferenceTopicField("bank_branches", "BIK", bic, "NAME"));

            String clnRusBicType;
            // With no BIC type, SWIFT is set only if CLN_BNK_BIC is found in the swift topic; a
            // given type such as "Swift" is normalized to "SWIFT", and any other type is kept.
            if (ImportUtils.isEmpty(clnRusBicType = document.get("CLN_BNK_BIC_TYPE"))) {
                String clnRusBic = document.get("CLN_BNK_BIC");
                if (!referenceSource.getReferenceTopic("swift", new InfFilter("BIC", clnRusBic)).isEmpty()) {
                    document.put("CLN_BNK_BIC_TYPE", "SWIFT");
                }
            } else if ("swift".equalsIgnoreCase(clnRusBicType)) {
                document.put("CLN_BNK_BIC_TYPE", "SWIFT");
            }
        }
        fillClientCountryNameAndCode(document, clientSource, referenceSource);


        // Bank prefixes have no underscore because the helper itself appends "_COUNTRY",
        // "_COUNTRY_CODE" and "_BIC".
        fillBankCountryNameAndCode("CLN_BNK", document, referenceSource);
        fillBankCountryNameAndCode("INTERMED_BNK", document, referenceSource);
        fillBankCountryNameAndCode("RCPT_BNK", document, referenceSource);

        fillCountryNameAndCode("RCPT_COUNTRY", "RCPT_COUNTRY_CODE", document, referenceSource);

        // CLN_ADDR is saved because the loop below rebuilds it for the CLN_ prefix. For
        // non-correspondents the saved value is put back afterwards; for correspondents the
        // rebuilt value stays.
        String clnAddress = !clientSource.isBankCorrespondent() ? document.get("CLN_ADDR") : null;

        // Only the exact value "structured" selects structured mode; any other value, or no value,
        // uses base mode.
        boolean clntAddrStructeredMode = "structured".equals(clientSource.getClientProperty("documents.currency_payment.structured_address.mode"));
        for (String clnElement : ADDRESS_PREFIX) {
            if (clntAddrStructeredMode) {
                fillStructuredAddress(document, clnElement);
            } else {
                fillBaseAddress(document, clnElement);
                // In base mode the element fields are removed right after the join. In structured
                // mode they stay, except the CLN_ ones, which are removed below for
                // non-correspondents.
                removeAddressFields(document, clnElement);
            }
        }
        if (!clientSource.isBankCorrespondent()) {
            document.put("CLN_ADDR", clnAddress);
            removeAddressFields(document, "CLN_");
        }
    }

    /**
     * If the document has neither client country nor code, both are filled from the client's
     * country code and the country topic; with no client code, nothing is written. If one half is
     * present, only the missing half is filled.
     */
    private void fillClientCountryNameAndCode(final ImportDocument document,
                                              final IClientSource clientSource,
                                              final IReferenceSource referenceSource) {
        String countryName = document.get("CLN_COUNTRY");
        String countryCode = document.get("CLN_COUNTRY_CODE");
        if (ImportUtils.isEmpty(countryName) && ImportUtils.isEmpty(countryCode)) {
            String clientCountryCode;
            if (!ImportUtils.isEmpty(clientCountryCode = clientSource.getClientField(ClientFieldKey.COUNTRY_CODE))) {
                document.put("CLN_COUNTRY_CODE", clientCountryCode);
                document.put("CLN_COUNTRY", referenceSource.getReferenceTopicField("country", "code", clientCountryCode, "eng_name"));
                return;
            }
        } else {
            fillCountryNameAndCode("CLN_COUNTRY", "CLN_COUNTRY_CODE", document, referenceSource);
        }
    }

    /**
     * With neither country nor code present, the code comes from the swift topic by the bank's BIC
     * and the name from the country topic; no BIC or no swift match leaves both empty. Otherwise
     * only the missing half is filled.
     */
    private void fillBankCountryNameAndCode(final String prefix, final ImportDocument document, final IReferenceSource referenceSource) {
        String countryName = document.get(prefix + "_COUNTRY");
        String countryCode = document.get(prefix + "_COUNTRY_CODE");
        if (ImportUtils.isEmpty(countryName) && ImportUtils.isEmpty(countryCode)) {
            String bic;
            String countryCodeFromSwift;
            if (!ImportUtils.isEmpty(bic = document.get(prefix + "_BIC"))) {
                if (!ImportUtils.isEmpty(countryCodeFromSwift
                        = referenceSource.getReferenceTopicField("swift", "bic", bic, "country_code"))) {
                    document.put(prefix + "_COUNTRY_CODE", countryCodeFromSwift);
                    document.put(prefix + "_COUNTRY", referenceSource.getReferenceTopicField("country", "code", countryCodeFromSwift, "eng_name"));
                }
            }
        } else {
            fillCountryNameAndCode(prefix + "_COUNTRY", prefix + "_COUNTRY_CODE", document, referenceSource);
        }
    }

    /**
     * Fills only a missing half: an empty name is looked up by code, and an empty code by English
     * name. When both are set, or both are empty, nothing changes.
     */
    private void fillCountryNameAndCode(String nameKey, String codeKey, ImportDocument document, IReferenceSource referenceSource) {
        String name = document.get(nameKey);
        String code = document.get(codeKey);

        if (ImportUtils.isEmpty(name) && !ImportUtils.isEmpty(code)) {
            document.put(nameKey, referenceSource.getReferenceTopicField("country", "code", code, "eng_name"));
        } else if (!ImportUtils.isEmpty(name) && ImportUtils.isEmpty(code)) {
            document.put(codeKey, referenceSource.getReferenceTopicField("country", "eng_name", name, "code"));
        }
    }

    /**
     * Собирает строку адреса по полям "Новой версии".
     */
    private void fillStructuredAddress(ImportDocument document, String clnElement) {
        // Always overwrites ADDR with the non-empty element values joined by ", ", e.g. STREET "A"
        // and ROOM "B" give "A, B"; with no elements, ADDR becomes an empty string.
        String clntAddress = ADDRESS_ELEMENTS
                .stream()
                .map(elem -> (String) document.get(clnElement + elem))
                .filter(elem -> !ImportUtils.isEmpty(elem))
                .collect(Collectors.joining(", "));
        document.put(clnElement + "ADDR", clntAddress);
    }

    /**
     * Собирает строку адреса по полям "Старой версии".
     */
    private void fillBaseAddress(ImportDocument document, String clientElem) {
        // An existing ADDR is kept; only an empty one is built from the city subset.
        if (ImportUtils.isEmpty(document.get(clientElem + "ADDR"))) {
            String clntAddress = CITY_ADDRESS_ELEMENTS
                    .stream()
                    .map(elem -> (String) document.get(clientElem + elem))
                    .filter(elem -> !ImportUtils.isEmpty(elem))
                    .collect(Collectors.joining(", "));
            document.put(clientElem + "ADDR", clntAddress);
        }
    }

    private void removeAddressFields(ImportDocument document, String clnElement) {
        // Removes all twelve element fields for the prefix, including those the base join does not
        // read.
        ADDRESS_ELEMENTS.forEach(field -> document.remove(clnElement + field));

    }
}
