/*
 * Supplies two phase methods for payment requests. The first is an enabler that skips the base
 * number-and-document step for synchronizing sessions. The second defaults QUEUE, sets the
 * recipient from the client, corrects payer and recipient bank details, aligns PAYMENT_TYPE with
 * the reference list and removes five fields.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class PaymentRequestContentPrepareHandler {

    @Phase(phase = PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE,
            strategy = PrepareContentPhaseStrategy.ENABLER_STRATEGY)
    public boolean enableFillNumAndDoc(@Inject ImportSession session) {
        // Used with ENABLER_STRATEGY, so true lets the base PREPARE_NUM_AND_DOC step run and false
        // skips it.
        return !session.isSynchronizeDocuments();
    }

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportSession importSession,
                               @Inject ImportDocument document,
                               @Inject IClientSource clientSource,
                               @Inject IReferenceSource referenceSource,
                               @Inject BankInfoCorrector bankInfoCorrector) {
        if (ImportUtils.isEmpty(document.get("QUEUE"))) {
            document.put("QUEUE", "5");
        }

        // For non-correspondents the client is the recipient, and its values overwrite RCPT_NAME
        // and RCPT_INN. Correspondents get a name only for 1C imports that give none.
        if (!clientSource.isBankCorrespondent()) {
            document.put("RCPT_NAME", clientSource.getClientName());

            document.put("RCPT_INN", clientSource.getClientField(ClientFieldKey.INN));
        } else if (ImportFormat._1C == importSession.getImportFormat() &&
                ImportUtils.isEmpty(document.get("RCPT_NAME"))) {
            //если из 1С и не указано имя получателя, то в поле RCPT_NAME
            // подставляем имя клиента из системы.
            document.put("RCPT_NAME", clientSource.getClientName());
        }

        // Payer bank details are corrected only when a payer BIC is present; recipient bank
        // details are always passed to the corrector.
        if (!ImportUtils.isEmpty(document.get("PAYER_BANK_BIC"))) {
            bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        }
        bankInfoCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC");

        String paymentType;
        if (!ImportUtils.isEmpty(paymentType = document.get("PAYMENT_TYPE"))) {
            // The first reference entry whose type matches ignoring case wins: its spelling
            // replaces the input and its code is added. With no match, PAYMENT_TYPE is kept and no
            // code is written.
            for (Object paymentTypeItem : referenceSource.getPaymentTypesRef()) {
                InfTopic paymentTypeTopic = (InfTopic) paymentTypeItem;
                String type;
                if (paymentType.equalsIgnoreCase(type = (String) paymentTypeTopic.get("type"))) {
                    document.put("PAYMENT_TYPE", type);
                    document.put("PAYMENT_TYPE_CODE", paymentTypeTopic.get("code"));
                    break;
                }
            }
        }
        document.remove("CONDITION_PAY");
        document.remove("ENCASHMENT_LIST_NUM");
        document.remove("INCOME_BANK_DATE");
        document.remove("EXECUTE_DATE");
        document.remove("INTERNAL_RCPT_NAME");
    }
}
