/*
 * Builds the responses for two kinds of currency rate list. Bank cross rates for a date range are
 * loaded through GetBankCrossRatesInfo using both the passed DAO and the stored one. Per-currency
 * rates are read as the "currency_rates" reference list, filtered up to a date. Each response
 * pairs its list with a rate date taken from the first loaded item. The DAO stored by the
 * constructor is shared by both methods, for currency name lookups and for the reference load.
 */
package com.melrinia.sinker.services.impl.rates;

import __.px;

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
    /**
     * Serves the currency name lookups and the reference load, whereas getBankCurrencyRates also
     * receives a separate dao that is passed on only to the cross rate loader.
     */
    private final IVelnovioDao ibankDao;

    RatesServiceHelper(IVelnovioDao ibankDao) {
        this.ibankDao = ibankDao;
    }

    BankCurrencyRateResponse getBankCurrencyRates(IVelnovioDao dao, String dateFrom, String dateTo) throws SinkerException {
        try {
            List<BankCurrencyRate> rates = new ArrayList<>();
            GetBankCrossRatesInfo info = new GetBankCrossRatesInfo();
            List<BankCrossRateInfo> infos = info.loadBankCrossRatesInfo(dao, ibankDao, dateFrom, dateTo);
            for (BankCrossRateInfo bankCrossRateInfo : infos) {
                // Both currency codes of every entry are resolved to names one call each, so a
                // code repeated across entries is looked up again each time.
                rates.add(new BankCurrencyRate(bankCrossRateInfo,
                        info.getCurrencyNameFromCode(ibankDao, bankCrossRateInfo.currencyFrom),
                        info.getCurrencyNameFromCode(ibankDao, bankCrossRateInfo.currencyTo)));
            }

            // The date comes from the first entry only; an empty load gives a null date and an
            // empty list rather than an error.
            String rateDate = infos.isEmpty() ? null : DateUtils.formatDate(infos.get(0).rateDate);
            return new BankCurrencyRateResponse(rateDate, rates);
        } catch (px e) {
            // A px from loading is wrapped with code 4 and kept as the cause.
            throw new SinkerException(4,
                    "Невозможно получить информацию о курсах валют банка", e);
        }
    }

    CurrencyRateResponse getCurrencyRates(String date) throws SinkerException {
        String filter = null;
        // A null or empty date means no filter, so every row of the reference is loaded.
        if (!StringUtils.isEmpty(date)) {
            // The date is rejected unless it parses, before it is inserted verbatim into the
            // filter text below.
            if (DateUtils.parseDate(date, false) == null) {
                throw new SinkerException(4,
                        "Некорректная дата для получения курсов валют: " + date);
            }
            // Keeps rows whose first column is not greater than the date: for a date d the query
            // becomes [1]<='d'.
            filter = "[1]<='" + date + "'";
        }
        // Only the query is set; fields, paging, sorting and aliases stay null, and no client DAO
        // is given to the loader.
        ThesaurusRequest request = new ThesaurusRequest(null, filter, null, null, null, null);
        ThesaurusResponse response = new ReferenceContentsLoader()
                .loadListResponseThesaurus(ibankDao, null, "currency_rates", request);
        List<Map<String, String>> content = response.getContent();
        // With no rows the requested date is echoed back, which may itself be null or empty,
        // unlike the bank path, which returns null.
        String rateDate = content.isEmpty() ? date : content.get(0).get("rate_date");
        List<CurrencyRate> rates = content.stream().map(CurrencyRate::new).collect(Collectors.toList());
        return new CurrencyRateResponse(rateDate, rates);
    }
}
