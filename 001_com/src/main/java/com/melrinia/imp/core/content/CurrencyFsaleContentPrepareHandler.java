/*
 * During the prepare-content phase, corrects the commission account, sum, currency and kind fields
 * through the injected corrector, then overwrites the document's client OKPO, INN and address with
 * the values the client source holds.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ClientFieldKey;

@Bean
public class CurrencyFsaleContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject final ImportDocument document, @Inject final IClientSource clientSource,
                               @Inject final CommissionCurrencyCorrector commissionCurrencyCorrector) {

        // Runs first, so the correction sees the imported commission fields before any client data
        // is written.
        commissionCurrencyCorrector.apply("COMMISSION_ACCOUNT", "COMMISSION_SUM", "COMMISSION_CURRENCY", "COMMISSION_KIND");

        document.put("CLN_OKPO", clientSource.getClientField(ClientFieldKey.OKPO));

        document.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));

        document.put("CLN_ADDR", clientSource.getClientField(ClientFieldKey.ADDRESS));
    }
}
