/*
 * Produces the printable list of bank currency cross rates for one branch and date. The base
 * getJasperPrints calls parseRequest first; it reads branchId and date from the form parameters
 * into instance fields. getProperties then formats those fields into the DATE and BRANCH_ID
 * request properties. getAdditionalFields and prepareThesaurusForPrint reshape the handler's
 * response header and rows for the report. Since the parsed values live in fields, an instance
 * holds the state of the last request it parsed.
 */
package com.melrinia.sinker.export.thesaurus;

import com.melrinia.sinker.GetBankCrossRatesInfo;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.util.DateUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Класс, обеспечивающий печать списка кросс курсов валют.
 *
 */
class OfflineBankCurrencyRatesExporter extends AbstractOfflineThesaurusExporter {

    private static final String BRANCH_ID = "branchId";

    private static final String DATE = "date";

    /**
     * Fixes the request uid, the handler that serves it and the thesaurus type. The base class
     * prefixes the type with "jr_" to name the report, giving "jr_bank_currency_rates".
     */
    protected OfflineBankCurrencyRatesExporter() {
        super("GET_BANK_RATES", "bank_currency_rates", new GetBankCrossRatesInfo());
    }

    private long branchId;

    private Date date;

    @Override
    protected void parseRequest(Map<String, String> requestParams) {
        String id;
        // A missing or non-numeric branch id aborts with RuntimeException before any request is
        // built.
        if ((id = requestParams.get(BRANCH_ID)) != null) {
            try {
                branchId = Long.parseLong(id);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Некорректный формат идентификатора филиала банка", e);
            }
        } else {
            throw new RuntimeException("Отсутствует идентификатор филиала банка");
        }

        String export_date;
        if ((export_date = requestParams.get(DATE)) != null) {
            try {
                // The date text must match the DateUtils.getSDF() pattern, the same pattern
                // getProperties uses to format it back.
                date = DateUtils.getSDF().parse(export_date);
            } catch (ParseException e) {
                throw new RuntimeException("Неверный формат даты", e);
            }
        } else {
            throw new RuntimeException("Отсутствует дата, для которой нужно экспортировать список курсов валют");
        }
    }

    @Override
    protected Properties getProperties() {

        Properties properties = new Properties();

        properties.put("DATE", DateUtils.getSDF().format(date));
        properties.put("BRANCH_ID", String.valueOf(branchId));

        return properties;
    }

    @Override
    protected Map<String, Object> getAdditionalFields(Map additionalFields) {

        // The branch id as decimal text is the lookup key for findExistBankBic, and the found
        // record's name becomes the BANK_NAME report parameter.
        String ibankBankBic = String.valueOf(branchId);
        additionalFields.put("BANK_NAME", Handler.getIbankDao().findExistBankBic(ibankBankBic).name);

        try {
            // The header's DATE arrives as text and is replaced in the same map by a Date.
            additionalFields.put("DATE", DateUtils.getSDF().parse((String) additionalFields.get("DATE")));
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат даты курсов валют", e);
        }

        return additionalFields;
    }

    @Override
    protected List<Map<String, ?>> prepareThesaurusForPrint(Iterator thesaurus) {
        List<Map<String, ?>> preparedThesaurus = new ArrayList<Map<String, ?>>();

        while (thesaurus.hasNext()) {
           Map<String, Object> listElement = (Map<String, Object>) thesaurus.next();

            // For a row with CF "USD" and CT "EUR", CURR_CODES becomes "USD / EUR". A missing key
            // appears as "null" in the text.
            String codes = listElement.get("CF") + " / " + listElement.get("CT");
            listElement.put("CURR_CODES", codes);
            listElement.put("CURR_NAMES", listElement.get("C"));
            listElement.put("NOMINALS", listElement.get("N"));
            // The rate text is converted to BigDecimal, and non-numeric text throws
            // NumberFormatException. Rows are changed in place, so the response's own maps gain
            // the new keys.
            listElement.put("RATE", new BigDecimal((String) listElement.get("R")));

            preparedThesaurus.add(listElement);
        }

        return preparedThesaurus;
    }
}
