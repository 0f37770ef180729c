/*
 * Loads the client's investment product records from the client database through OrmListLoader and
 * reports failures under CanNotLoadInvestmentRefs.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.InvestmentInfo;

/**
 * Сведения о депозитных продуктах клиента (GET_INVESTMENT_REFS).
 */
public class GetInvestmentRefs extends OrmListLoader {

    public GetInvestmentRefs() {
        super(InvestmentInfo.class, "$client_dao", "CanNotLoadInvestmentRefs");
    }
}
