/*
 * Builds an account turnover statement. invoke parses ACCOUNT_ID, IS_EXT_ACCOUNT and both dates
 * with the BudgetExpenseListLoader helpers, calls load, and then sets the header type CT. load
 * resolves the account number and currency from the external or internal account data and fetches
 * daily balances for a half-open day range. It emits one row per balance while summing the four
 * turnover columns, then fills the header with period bounds, opening and closing balances and
 * totals.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Оборотно-сальдовая ведомость по счету (CREATE_OBR): по строке на каждый день периода, за который
 * есть сальдо. Параметры: ACCOUNT_ID (обязателен), IS_EXT_ACCOUNT ("true" - внешний счет), bDate,
 * eDate (дд.ММ.гггг; по умолчанию - от первого сальдо по сегодня), TYPE. Строки: DATE, IN_SALDO,
 * DEBIT, CREDIT, OUT_SALDO, DEBIT_N, CREDIT_N, OUT_SALDO_N. Заголовок: CT, AC, CURRENCY, BD, ED,
 * IB, OB, DV, CV, DVN, CVN (обороты - суммы за период).
 */
public class BalanceLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
        // ACCOUNT_ID is required: getLong throws InvalidParam or ParamNotFound if it is blank or
        // non-numeric.
        Long accountId = BudgetExpenseListLoader.getLong(param, "ACCOUNT_ID", true);
        // parseBoolean returns true only for a case-insensitive "true", so an absent or other
        // value selects an internal account.
        boolean external = Boolean.parseBoolean(param.getProperty("IS_EXT_ACCOUNT"));
        Date beginDate = BudgetExpenseListLoader.getDate(param, "bDate");
        Date endDate = BudgetExpenseListLoader.getDate(param, "eDate");
        // The id is narrowed with intValue because load and the account DAO calls take an int.
        ListResponse<Content> response = load(dao, accountId.intValue(), external, beginDate, endDate);
        // TYPE defaults to doc/overturns, the same CT that toListResponse already set. The header
        // therefore changes only when a TYPE is given.
        response.getHeader().put("CT", param.getProperty("TYPE", "doc/overturns"));
        return new Response(request.uid, response, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public ListResponse<Content> load(IVelnovioDao dao, int accountId, boolean external, Date beginDate, Date endDate)
            throws SinkerException {
        Content header = new Content();
        List<Content> rows = new ArrayList<Content>();
        try {
            if (external) {
                // External account data sits in a content array: index 0 is taken as the account
                // number and index 3 as the currency.
                ExtAccountsInfo info = dao.findExtAccountsInfo((long) accountId);
                if (info == null)
                    throw new SinkerException(4, Messages.get("AccountNotFound", String.valueOf(accountId)));
                header.put("AC", info.content[0]);
                header.put("CURRENCY", info.content[3]);
            } else {
                AccountInfo info = dao.findAccount(accountId);
                if (info == null)
                    throw new SinkerException(4, Messages.get("AccountNotFound", String.valueOf(accountId)));
                header.put("AC", info.account);
                header.put("CURRENCY", info.currency);
            }
            // With no begin date the range starts at the epoch, so the statement includes every
            // balance up to the end date.
            Date from = beginDate == null ? new Date(0) : DateUtils.truncateDate(beginDate).getTime();
            // The end date is truncated and one day is added, giving an exclusive bound. For
            // example, an eDate of day D becomes D+1 at 00:00, so balances dated D are still
            // included.
            Date to = DateUtils.addDays(DateUtils.truncateDate(endDate == null ? new Date() : endDate).getTime(), 1);
            // The saldo class passed decides which balance data is read. The header below takes
            // the first entry's in-saldo as the opening balance and the last entry's out-saldo as
            // the closing one, so the DAO's ordering of the result decides both values.
            AccountSaldo[] saldos = dao.listAccountSaldo(accountId, from, to,
                    external ? ExtAccountSaldo.class : AccountSaldo.class);

            // Running totals for the header. add skips null turnover values instead of failing.
            BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO, debitN = BigDecimal.ZERO, creditN = BigDecimal.ZERO;
            for (AccountSaldo saldo : saldos) {
                Content row = new Content();
                row.put("DATE", DateUtils.formatDate(saldo.date));
                row.put("IN_SALDO", format(saldo.inSaldo));
                row.put("DEBIT", format(saldo.sDebit));
                row.put("CREDIT", format(saldo.sCredit));
                row.put("OUT_SALDO", format(saldo.outSaldo));
                row.put("DEBIT_N", format(saldo.sDebitN));
                row.put("CREDIT_N", format(saldo.sCreditN));
                row.put("OUT_SALDO_N", format(saldo.outSaldoN));
                rows.add(row);
                debit = add(debit, saldo.sDebit);
                credit = add(credit, saldo.sCredit);
                debitN = add(debitN, saldo.sDebitN);
                creditN = add(creditN, saldo.sCreditN);
            }
            // Without bDate the reported begin date is the first balance date, or empty when there
            // are no balances.
            header.put("BD", beginDate == null ? (saldos.length == 0 ? "" : DateUtils.formatDate(saldos[0].date))
                    : DateUtils.formatDate(beginDate));
            header.put("ED", DateUtils.formatDate(endDate == null ? new Date() : endDate));
            String balance = "";
            if (saldos.length == 0) {
                // a period without turnover: both balances are the closing balance of the last day before it
                AccountSaldo[] before = dao.listAccountSaldo(accountId, new Date(0), from,
                        external ? ExtAccountSaldo.class : AccountSaldo.class);
                balance = before.length == 0 ? "" : format(before[before.length - 1].outSaldo);
            }
            header.put("IB", saldos.length == 0 ? balance : format(saldos[0].inSaldo));
            header.put("OB", saldos.length == 0 ? balance : format(saldos[saldos.length - 1].outSaldo));
            // Totals are always formatted, so an empty period shows formatted zeros rather than
            // blanks.
            header.put("DV", NumberUtils.format(debit));
            header.put("CV", NumberUtils.format(credit));
            header.put("DVN", NumberUtils.format(debitN));
            header.put("CVN", NumberUtils.format(creditN));
        } catch (RuntimeException e) {
            // No service logger is passed, so error logs through Handler.writeLog and returns the
            // code-4 SinkerException that is thrown here.
            throw BudgetExpenseListLoader.error(null, "CanNotGetOverturnBalance", e);
        }
        return BudgetExpenseListLoader.toListResponse("doc/overturns", rows, header);
    }

    /**
     * A null amount becomes an empty cell rather than zero.
     */
    private static String format(BigDecimal value) {
        return value == null ? "" : NumberUtils.format(value);
    }

    /**
     * A null value leaves the sum unchanged.
     */
    private static BigDecimal add(BigDecimal sum, BigDecimal value) {
        return value == null ? sum : sum.add(value);
    }
}
