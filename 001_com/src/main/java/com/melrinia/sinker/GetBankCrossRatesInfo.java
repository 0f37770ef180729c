/*
 * Answers a request for one branch's bank cross rates from the client database. invoke checks
 * BRANCH_ID and the client DAO, then loadBankCrossRatesInfo selects the rates of the latest date
 * not after the requested one and sorts them. Each rate becomes a row whose currency names are
 * looked up in the main database through getCurrencyNameFromCode. A wrong branch id or date comes
 * out of the loader as IllegalArgumentException and becomes error code 4 with its message. DAO
 * failures are logged and reported as CanNotLoadBankRates.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Банковские кросс-курсы валют филиала (GET_BANK_RATES) из базы клиента: параметры BRANCH_ID и DATE
 * (ДД.ММ.ГГГГ, пустая - сегодня). Курсы берутся на последнюю дату, не позднее заданной. Заголовок -
 * DATE (дата курсов), строки - CF, CT (ISO коды валют), C (их наименования), N (номиналы), R (курс).
 */
public class GetBankCrossRatesInfo implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        String branchId = param.getProperty("BRANCH_ID");
        if (StringUtils.isBlank(branchId))
            throw new SinkerException(4, Messages.get("ParamNotFound", "BRANCH_ID"));
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        // The main database DAO is not checked here; it is used only to look up currency names.
        IVelnovioDao ibankDao = (IVelnovioDao) param.get("$ibank_dao");
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        try {
            List<BankCrossRateInfo> rates = loadBankCrossRatesInfo(clientDao, ibankDao, branchId,
                    param.getProperty("DATE"));
            List<Content> rows = new ArrayList<>();
            for (BankCrossRateInfo rate : rates) {
                Content row = new Content();
                row.put("CF", rate.currencyFrom);
                row.put("CT", rate.currencyTo);
                // The two names are joined with " / ". Either side falls back to its code when no
                // name is found, for example "EUR / US dollar name".
                row.put("C", getCurrencyNameFromCode(ibankDao, rate.currencyFrom) + " / "
                        + getCurrencyNameFromCode(ibankDao, rate.currencyTo));
                // Nominals are joined as text; for example, 1 and 100 give "1 / 100".
                row.put("N", rate.nominalFrom + " / " + rate.nominalTo);
                // toPlainString avoids exponent notation; for example, a BigDecimal of 1E+2 is
                // sent as "100".
                row.put("R", rate.rate == null ? null : rate.rate.toPlainString());
                rows.add(row);
            }
            Map<String, String> header = new HashMap<>();
            header.put("CT", "BankCrossRates");
            // With no rates, the header echoes DATE as given, which may be null or blank.
            // Otherwise every row has the same date, so the first row's date is used.
            header.put("DATE", rates.isEmpty() ? param.getProperty("DATE") : DateUtils.formatDate(rates.get(0).rateDate));
            ListResponse<Content> response = new ListResponse<>();
            response.setResponseType(ResponseType.list);
            response.setHeader(header);
            response.setContent(rows);
            return new Response(request.uid, response, "list");
        } catch (IllegalArgumentException e) {
            throw new SinkerException(4, e.getMessage(), e);
        } catch (px e) {
            Handler.writeLog("GetBankCrossRatesInfo: " + Messages.get("CanNotLoadBankRates"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadBankRates"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Кросс-курсы филиала branchId на последнюю дату курсов, не позднее date (ДД.ММ.ГГГГ; пустая -
     * сегодня), по коду исходной и конечной валюты.
     *
     * @throws IllegalArgumentException если идентификатор филиала или дата заданы неверно
     */
    public List<BankCrossRateInfo> loadBankCrossRatesInfo(IVelnovioDao clientDao, IVelnovioDao ibankDao,
                                                          String branchId, String date) throws px {
        long branch;
        try {
            // trim allows surrounding spaces. A null id throws NullPointerException, which is a
            // RuntimeException, so it too ends as InvalidParam.
            branch = Long.parseLong(branchId.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(Messages.get("InvalidParam", "BRANCH_ID", branchId), e);
        }
        // A blank date means today; a null result from parseDate is rejected just below.
        Date onDate = StringUtils.isBlank(date) ? DateUtils.getTodayDate() : DateUtils.parseDate(date, false);
        if (onDate == null)
            throw new IllegalArgumentException(Messages.get("query.date.wrongformat", date));

        Date rateDate = null;
        List<BankCrossRateInfo> branchRates = new ArrayList<>();
        // Keeps the branch's rates dated on or before onDate and tracks the latest of their dates
        // in one pass. For example, with rates on 01.03, 03.03 and 05.03 and onDate 04.03, the
        // 05.03 rates are skipped, rateDate becomes 03.03, and the next loop keeps only the 03.03
        // rows.
        for (BankCrossRateInfo rate : clientDao.list(BankCrossRateInfo.class)) {
            if (rate.branchId != branch || rate.rateDate == null || rate.rateDate.after(onDate))
                continue;
            branchRates.add(rate);
            if (rateDate == null || rate.rateDate.after(rateDate))
                rateDate = rate.rateDate;
        }
        List<BankCrossRateInfo> result = new ArrayList<>();
        for (BankCrossRateInfo rate : branchRates) {
            if (rate.rateDate.equals(rateDate))
                result.add(rate);
        }
        // Sorts by source code, then target code; String.valueOf lets null codes sort as the text
        // "null" instead of throwing.
        result.sort(Comparator.comparing((BankCrossRateInfo r) -> String.valueOf(r.currencyFrom))
                .thenComparing(r -> String.valueOf(r.currencyTo)));
        return result;
    }

    /**
     * Наименование валюты по ее буквенному ISO или цифровому коду; не найдена - сам код.
     */
    public String getCurrencyNameFromCode(IVelnovioDao ibankDao, String code) throws px {
        if (code == null)
            return null;
        // A code made only of digits is looked up as a numeric code, any other as a letter ISO
        // code; for example, "978" takes the first lookup and "EUR" the second.
        CurrencyInfo info = code.trim().matches("\\d+") ? ibankDao.loadCurrencyInfoByCode(code.trim())
                : ibankDao.loadCurrencyInfoByIsoCode(code.trim());
        // Falls back to the code as given, untrimmed, when no name is found.
        return info == null || info.name == null ? code : info.name;
    }
}
