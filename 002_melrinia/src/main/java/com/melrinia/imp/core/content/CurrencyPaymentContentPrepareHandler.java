/*
 * Two phase handlers for a currency payment import document. In the adapt-content phase,
 * adaptContent can strip ADVANCE_RETURN_DATE from every OPERATIONS row, depending on a client
 * property. In the prepare-content phase, prepareContent fills client and client-bank fields from
 * the client, account and reference sources. OLD_CURRENCY_MONITORING_FIELDS is marked with the
 * unused-fields annotation and is not read by either method.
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

/**
 * Подготовка content документа CurrencyPayment.
 */
@Bean
public class CurrencyPaymentContentPrepareHandler {

    @Fields(FieldsType.UNUSED_FIELDS)
    public static final List<String> OLD_CURRENCY_MONITORING_FIELDS = Arrays.asList(
            "BARGAIN_PASSPORT",
            "CONTRACT",
            "ADVANCE_RETURN_DATE",
            "DOC_PROV_TYPE",
            "EXPECTED_DATE",
            "CONTRACT_DATE",
            "CO_CODE");

    private static final String CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";
    private static final String RESTRICTION_CONFIRMATION = "documents.currency_payment.restriction_confirmation";

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument document, @Inject IClientSource clientSource) {
        // Rows lose the field only when the property is exactly "false". A missing property
        // defaults to "true", so the field stays.
        if ("false".equals(clientSource.getClientProperty(CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE, "true"))) {
            for (ImportDocumentRecord record : document.getListField("OPERATIONS")) {
                record.remove("ADVANCE_RETURN_DATE");
            }
        }
    }

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document,
                               @Inject IClientSource clientSource,
                               @Inject IAccountSource accountSource,
                               @Inject IReferenceSource referenceSource) {
        // Copied only when non-empty; otherwise any RESTRICTION_CONFIRMATION already in the
        // document is kept.
        String id = clientSource.getClientProperty(RESTRICTION_CONFIRMATION);
        if (!ImportUtils.isEmpty(id)) {
            document.put("RESTRICTION_CONFIRMATION", id);
        }

        //Для банка-корреспондента данные клиента не подставляются.
        if (!clientSource.isBankCorrespondent()) {
            // INN, country code and country are overwritten unconditionally. City and address
            // below replace document values only when the client has them.
            document.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));
            document.put("CLN_COUNTRY_CODE", clientSource.getClientField(ClientFieldKey.COUNTRY_CODE));
            document.put("CLN_COUNTRY", clientSource.getClientField(ClientFieldKey.ENG_COUNTRY));
            String city = clientSource.getClientField(ClientFieldKey.ENG_CITY);
            if (!ImportUtils.isEmpty(city)) {
                document.put("CLN_CITY", city);
            }
            String clnAddr = clientSource.getClientField(ClientFieldKey.ENG_ADDRESS);
            if (!ImportUtils.isEmpty(clnAddr)) {
                document.put("CLN_ADDR", clnAddr);
            }

            // Set to null for every client that is not a bank correspondent.
            document.put("BRANCH_BNK_NAME", null);

            // Заполнение БИК и наименования банка клиента на основе счета, если счет уникальный.
            String bik = document.get("CLN_BNK_RUS_BIC");
            if (ImportUtils.isEmpty(bik)) {
                String account = document.get("CLN_ACCOUNT");
                if (!ImportUtils.isEmpty(account)) {
                    List<InfAccount> accounts = accountSource
                            .getAccounts(new InfAccountFilter().setAccount(account));
                    // The bank identifier is taken only when exactly one account matches. Zero or
                    // several matches leave it empty, which also skips the name lookup below.
                    if (accounts.size() == 1) {
                        bik = accounts.get(0).getBic();
                        document.put("CLN_BNK_RUS_BIC", bik);
                    }
                }
            }
            // The bank name is looked up in bank_branches by BIK only when it is missing and a BIK
            // is known, either from the document or from the account lookup above.
            if (ImportUtils.isEmpty(document.get("CLN_BNK_RUS_NAME")) && ! ImportUtils.isEmpty(bik)) {
                document.put("CLN_BNK_RUS_NAME", referenceSource.getReferenceTopicField(
                        "bank_branches", "BIK", bik, "NAME"));
            }
        }
    }
}
