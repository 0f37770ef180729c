/*
 * Declares reference lookups that IExportService inherits: currency names by grammatical case and
 * code, crypto names and OIDs, rates, budget codes and thesaurus queries.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfCurrencyRate;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Интерфейс для дополнительных методов класса {@link IExportService} для печати документов
 *
 */
public interface IRefsService {
    /**
     * Interface fields are implicitly public static final; these three int codes have the distinct
     * values 0, 1 and 2.
     */
    int MIN_BALANCE_ACCOUNT = 0;

    int CLIENT_ACCOUNT = 1;

    int EXTERNAL_ACCOUNT = 2;

    String getCurrencyCodeName(String currencyCode);

    String getCodeByISOCode(String currencyISOCode);

    String getNominativeCurrencyName(String currencyCode);

    String getGenitiveCurrencyName(String currencyCode);

    String getAccusativeCurrencyName(String currencyCode);

    String getPrepositionalCurrencyName(String currencyCode);

    String getAlphabeticCurrencyCode(String currencyCode);

    String getCryptoName(String cryptoCode);

    String getCryptoOID(String cryptoCode);

    String getInterestPaymentPeriodDescription(String type);

    int getBudgetSectionTypeCode(String budgetSection);

    /**
     * The date is passed as a String here, while getBankCurrencyRates takes a Date.
     */
    InfCurrencyRate findCurrencyRate(String currencyCode, String date);

    List<Map<String, String>> getThesaurusContent(String name, Map<String, String> filter, String[] fields);

    Map<String, String> getThesaurusTopic(String name, Map<String, String> filter);

    List<Map<String, Object>> getBankCurrencyRates(long own, long org, Date date);
}
