/*
 * Builds the two currency rate responses: bank cross rates for a user and client, and
 * reference-table currency rates up to a given date. The DAO given to the constructor serves both
 * methods, for currency name lookups and for loading the "currency_rates" reference, while
 * getBankCurrencyRates also takes a second DAO handed only to the cross-rate loader. An Ff failure
 * during the bank load is rethrown as SinkerException with code 4, and getCurrencyRates rejects an
 * unparseable date with the same code before any load.
 */
package com.melrinia.sinker.services.impl.rates;

import __.Ff;

import com.melrinia.sinker.GetBankCrossRatesInfo;
import com.melrinia.sinker.ReferenceContentsLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.rates.model.BankCurrencyRate;
import com.melrinia.sinker.services.impl.rates.model.BankCurrencyRateResponse;
import com.melrinia.sinker.services.impl.rates.model.CurrencyRate;
import com.melrinia.sinker.services.impl.rates.model.CurrencyRateResponse;
import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;
import com.melrinia.sinker.services.impl.reference.ThesaurusResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class RatesServiceHelper {

    private final IVelnovioDao ibankDao;

    RatesServiceHelper(IVelnovioDao ibankDao) {
        this.ibankDao = ibankDao;
    }

    /**
     * Loads cross rates through GetBankCrossRatesInfo and pairs each with the names of its source
     * and target currencies, keeping the loader's order in the result.
     */
    BankCurrencyRateResponse getBankCurrencyRates(IVelnovioDao cdi, String userId, String clientId) throws SinkerException {
        BankCurrencyRateResponse response;
        try {
            List<BankCurrencyRate> currencyRates = new ArrayList<>();
            GetBankCrossRatesInfo info = new GetBankCrossRatesInfo();
            List<BankCrossRateInfo> rates = info.loadBankCrossRatesInfo(cdi, ibankDao, userId, clientId);
            for (BankCrossRateInfo rate : rates) {
                // Two name lookups per rate, both through the constructor DAO rather than cdi.
                currencyRates.add(new BankCurrencyRate(rate, info.getCurrencyNameFromCode(ibankDao, rate.currencyFrom),
                        info.getCurrencyNameFromCode(ibankDao, rate.currencyTo)));
            }
            // The response carries one date, taken from the first rate in the loaded list, or null if it is empty.
            String date = rates.isEmpty() ? null : DateUtils.formatDate(rates.get(0).rateDate);
            response = new BankCurrencyRateResponse(date, currencyRates);
        } catch (Ff e) {
            throw new SinkerException(4,
                    "Невозможно получить информацию о курсах валют банка", e);
        }
        return response;
    }

    /**
     * A null or empty date means no filter, so every row of the reference is used; otherwise the
     * date must parse and then becomes an upper bound.
     */
    CurrencyRateResponse getCurrencyRates(String date) throws SinkerException {

        String filter = null;
        if (!StringUtils.isEmpty(date)) {
            // The date is parsed only to validate it; the original input string, not the parsed
            // value, goes into the filter.
            if (DateUtils.parseDate(date, false) == null) {
                throw new SinkerException(4,
                        "Некорректная дата для получения курсов валют: " + date);
            } else {
                // The input text is placed between single quotes unchanged, so the filter compares
                // against exactly what the caller sent.
                filter = "[1]<='" + date + "'";
            }
        }

        // Only the filter is set; fields, paging and sorting stay null, and per ThesaurusRequest a
        // missing page size means all matching records are returned.
        ThesaurusRequest request = new ThesaurusRequest(null, filter,
                null, null, null);

        ReferenceContentsLoader loader = new ReferenceContentsLoader();
        ThesaurusResponse response = loader.loadListResponseThesaurus(ibankDao, null, "currency_rates", request);
        List<Map<String, Object>> content = response.getContent();

        // The reported date is the "date" value of the first row; with no rows it falls back to
        // the requested date, which may itself be null or empty.
        String actualDate = content.isEmpty()
                ? date : (String) content.get(0).get("date");
        // Each row map becomes one CurrencyRate, in the order the loader returned them.
        List<CurrencyRate> rates = content.stream().map(CurrencyRate::new).collect(Collectors.toList());
        return new CurrencyRateResponse(actualDate, rates);
    }
}
