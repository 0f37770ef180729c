/*
 * Fetches account operations from the bank and rebuilds the daily balances from them. getRequest
 * sends the docs timestamp; only when some account still has no stored operations does it add an
 * account list asking those accounts from their opening date. The handler registered in
 * processServerResponse runs during parsing and works one account at a time. It stores bank
 * documents, inserts operations whose uid is not yet known and updates the account's opening
 * balances and last closed day. updateSaldo then recomputes every AccountSaldo row for that
 * account from all its operations. One OPERS message reports how many operations were inserted.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.util.xml.XMLElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Выписка: операции по счетам клиента (body/accounts/account id openSaldo closeSaldo lastClosedOperDate с
 * элементами oper, атрибуты - поля AccountOperation, и document - документы банка к выписке) с отметки времени документов. Операции с уже
 * известным идентификатором (zzzzzzzzzzzzzOperationUid) пропускаются; остатки по дням
 * (AccountSaldo) пересчитываются от входящего остатка счета, который стоит на дне перед его открытием.
 */
class SyncOpersHelper extends AbstractSyncRequestHelper {

    SyncOpersHelper() {
        super("SYNCOPERS");
    }

    @Override
    protected String getTimestamp(SyncParams syncParams) {
        return syncParams.getDocsTimestamp();
    }

    @Override
    protected XMLElement getRequest(SyncParams syncParams, IVelnovioDao clientCtx, IVelnovioDao bankCtx,
                                    ClientRequests clientRequests, List<ServerResponse> clientMessages) throws Exception {
        XMLElement root = new XMLElement("sync");
        root.addChild(prepareHeader(clientCtx.loadClientSyncInfo(), syncParams));
        XMLElement body = new XMLElement("body");
        XMLElement accounts = new XMLElement("accounts");
        // Every account of the client gets an element, but the list is sent only if at least one
        // of them carries from.
        for (AccountInfo ai : clientCtx.list(AccountInfo.class)) {
            XMLElement account = new XMLElement("account");
            account.setAttribute("id", String.valueOf(ai.id));
            // Счет без операций у клиента получает всю выписку.
            if (syncParams.getDocsTimestamp() != null && !hasOperations(clientCtx, ai.id)) {
                // Set only when a docs timestamp exists; an account with no open date is asked
                // from the epoch.
                account.setAttribute("from", sdf.format(ai.openDate == null ? new Date(0) : ai.openDate));
            }
            accounts.addChild(account);
        }
        // Без явного списка сервер отдает все счета клиента; список нужен, только если есть
        // счет, запрашиваемый с даты.
        boolean anyFrom = false;
        for (XMLElement a : accounts.getChildren()) {
            anyFrom |= a.getAttribute("from") != null;
        }
        if (anyFrom) {
            body.addChild(accounts);
        }
        root.addChild(body);
        return root;
    }

    private boolean hasOperations(IVelnovioDao dao, int accountId) throws Exception {
        // Loads the whole operation table and scans it once per account, so building the request
        // costs accounts times operations.
        for (AccountOperation op : dao.list(AccountOperation.class)) {
            if (op.accountId == accountId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                         List<ServerResponse> messages, ClientRequests clientRequests,
                                         IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        parser.addNodeListener("sync/body/accounts", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement node, Enumeration<XMLElement> accounts) throws Exception {
                // Both tables are created on first use, before any operation or balance is
                // written.
                if (!clientCtx.existsSchema(AccountOperation.class)) {
                    clientCtx.createSchema(AccountOperation.class);
                }
                if (!clientCtx.existsSchema(AccountSaldo.class)) {
                    clientCtx.createSchema(AccountSaldo.class);
                }
                int total = 0;
                while (accounts.hasMoreElements()) {
                    XMLElement account = accounts.nextElement();
                    int accountId = account.getIntAttribute("id");
                    // existing collects every stored operation of this account and then the new
                    // ones, so the balances below come from the full history, not just this reply.
                    List<AccountOperation> existing = new ArrayList<>();
                    Set<String> uids = new HashSet<>();
                    for (AccountOperation op : clientCtx.list(AccountOperation.class)) {
                        if (op.accountId == accountId) {
                            existing.add(op);
                            // Known uids seed the duplicate check; a null uid of a stored
                            // operation may enter the set, but the check below never compares
                            // null.
                            uids.add(op.zzzzzzzzzzzzzOperationUid);
                        }
                    }
                    for (XMLElement xOper : account.getChildren()) {
                        // document children are bank documents, not operations; storeBankDocument
                        // keeps them, and they do not count toward total.
                        if ("document".equals(xOper.getName())) {
                            storeBankDocument(clientCtx, xOper);
                            continue;
                        }
                        AccountOperation op = new AccountOperation();
                        Enumeration<String> names = xOper.enumerateAttributeNames();
                        while (names.hasMoreElements()) {
                            String name = names.nextElement();
                            // Attributes map onto AccountOperation fields by name through
                            // setField; unknown attributes are ignored, and a malformed number or
                            // date aborts the step.
                            setField(op, name, xOper.getStringAttribute(name));
                        }
                        // accountId is set after the attributes, so an id attribute on oper cannot
                        // move the operation to another account.
                        op.accountId = accountId;
                        // Set.add returns false for a uid already stored or seen earlier in this
                        // reply, so repeats within one response are skipped too; an operation
                        // without a uid is always inserted.
                        if (op.zzzzzzzzzzzzzOperationUid != null && !uids.add(op.zzzzzzzzzzzzzOperationUid)) {
                            continue;
                        }
                        clientCtx.insertOrm(op);
                        existing.add(op);
                        total++;
                    }
                    // When parseBigDecimal gives null, the opening balance counts as zero, so the
                    // balances still start from a defined value.
                    BigDecimal saldo = Objects.requireNonNullElse(NumberUtils.parseBigDecimal(account.getStringAttribute("openSaldo")), BigDecimal.ZERO);
                    // и его рублевый эквивалент (валютный счет, по курсу банка на день открытия)
                    BigDecimal saldoN = Objects.requireNonNullElse(NumberUtils.parseBigDecimal(account.getStringAttribute("openSaldoN")), BigDecimal.ZERO);
                    // входящий остаток счета читают отчеты по счетам бюджета, последний закрытый день - выписка
                    AccountInfo info = clientCtx.findAccount(accountId);
                    String closed = account.getStringAttribute("lastClosedOperDate");
                    // An unknown account skips the info update, but its balances are still
                    // recomputed; an absent or empty lastClosedOperDate keeps the stored day.
                    if (info != null) {
                        info.openSaldo = saldo;
                        info.openSaldoN = saldoN;
                        if (closed != null && !closed.isEmpty()) {
                            info.zzzlastClosedOperDate = sdf.parse(closed);
                        }
                        clientCtx.updateOrm(info);
                    }
                    // Called once per account, after all of its operations are inserted, with the
                    // combined list.
                    updateSaldo(clientCtx, accountId, saldo, saldoN, existing);
                }
                Handler.writeLog("Выписка: получено операций " + total);
                messages.add(ActionInfo.makeUpdate("OPERS", "OK", "Получено операций по счетам: " + total));
            }
        });
    }

    /**
     * Документ банка к выписке (приложение к валютной выписке): атрибуты type, externalId и поля по именам
     * описания типа; у клиента он со статусом "Доставлен", уже полученный (по externalId) не повторяется (null).
     * Так же сохраняется документ, созданный банком, из шага статусов (SyncStatusesHelper).
     */
    static PersistentDocument storeBankDocument(IVelnovioDao dao, XMLElement xDoc) throws Exception {
        // When the externalId is already present, the method returns null and stores nothing, so
        // resending the same bank document has no effect.
        String externalId = xDoc.getStringAttribute("externalId");
        if (dao.selectDocumentByExtId(externalId) != null) {
            return null;
        }
        // All attributes, type and externalId included, go into the map handed to the content
        // conversion for this type.
        Map<String, String> values = new HashMap<>();
        Enumeration<String> names = xDoc.enumerateAttributeNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            values.put(name, xDoc.getStringAttribute(name));
        }
        PersistentDocument doc = new PersistentDocument();
        doc.type = xDoc.getStringAttribute("type");
        doc.externalId = externalId;
        // Stored in the delivered-to-client status; this method sets no version or signatures.
        doc.status = Status.DELIVERED_TO_CLIENT.intValue();
        doc.content = ContentConverter.fromTypedContent(ContentConverter.toTypedContent(doc.type, values));
        dao.insertOrm(doc);
        return doc;
    }

    /**
     * Остатки по дням с операциями: входящий, обороты, исходящий (остаток = кредит - дебет), и в рублях от рублевого
     * эквивалента входящего остатка счета.
     */
    private void updateSaldo(IVelnovioDao dao, int accountId, BigDecimal openSaldo, BigDecimal openSaldoN, List<AccountOperation> opers) throws Exception {
        // Only rows whose class is exactly AccountSaldo are deleted; rows of subclasses for the
        // same account survive the rebuild.
        for (AccountSaldo s : dao.list(AccountSaldo.class)) {
            if (s.accountId == accountId && s.getClass() == AccountSaldo.class) {
                dao.deleteOrm(s.oid);
            }
        }
        Map<Date, List<AccountOperation>> byDate = new TreeMap<>();
        // Operations with no date sort first as the epoch but are left out of the daily grouping,
        // so they move no balance.
        opers.sort(Comparator.comparing(o -> o.date == null ? new Date(0) : o.date));
        for (AccountOperation op : opers) {
            if (op.date != null) {
                // Days are keyed by the exact op.date value in a TreeMap, so they are processed in
                // ascending order and operations with equal dates share one row.
                byDate.computeIfAbsent(op.date, d -> new ArrayList<>()).add(op);
            }
        }
        BigDecimal saldo = openSaldo;
        // входящий остаток счета - исходящий остаток дня перед его открытием (так его ищет выписка)
        AccountInfo account = dao.findAccount(accountId);
        if (account != null && account.openDate != null) {
            AccountSaldo s = new AccountSaldo();
            s.accountId = accountId;
            // This row has zero turnovers and equal in and out, both openSaldo; only outSaldoN is
            // set on the ruble side, and sDebitN and sCreditN stay unset.
            s.date = DateUtils.addDays(DateUtils.truncateDate(account.openDate).getTime(), -1);
            s.inSaldo = saldo;
            s.sDebit = BigDecimal.ZERO;
            s.sCredit = BigDecimal.ZERO;
            s.outSaldo = saldo;
            s.outSaldoN = openSaldoN;
            dao.insertOrm(s);
        }
        // рублевый эквивалент (у операций по валютному счету - rurOperAmount банка): обороты и остаток в рублях
        BigDecimal saldoN = openSaldoN;
        for (Map.Entry<Date, List<AccountOperation>> day : byDate.entrySet()) {
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            BigDecimal debitN = BigDecimal.ZERO;
            BigDecimal creditN = BigDecimal.ZERO;
            for (AccountOperation op : day.getValue()) {
                debit = debit.add(op.debit == null ? BigDecimal.ZERO : op.debit);
                credit = credit.add(op.credit == null ? BigDecimal.ZERO : op.credit);
                // rurOperAmount is a string, and null or empty counts as zero. It is added to the
                // debit side when debit is set and to the credit side when credit is set, and to
                // both if both are.
                BigDecimal n = op.rurOperAmount == null || op.rurOperAmount.isEmpty() ? BigDecimal.ZERO : new BigDecimal(op.rurOperAmount);
                debitN = op.debit == null ? debitN : debitN.add(n);
                creditN = op.credit == null ? creditN : creditN.add(n);
            }
            AccountSaldo s = new AccountSaldo();
            s.accountId = accountId;
            s.date = day.getKey();
            s.inSaldo = saldo;
            s.sDebit = debit;
            s.sCredit = credit;
            // For example, with openSaldo 100, a day with debit 30 and credit 50 gives in 100 and
            // out 120; a following day with debit 20 gives in 120 and out 100.
            saldo = saldo.subtract(debit).add(credit);
            s.outSaldo = saldo;
            s.sDebitN = debitN;
            s.sCreditN = creditN;
            // The ruble balance runs the same way from openSaldoN, separately from the
            // account-currency balance.
            saldoN = saldoN.subtract(debitN).add(creditN);
            s.outSaldoN = saldoN;
            dao.insertOrm(s);
        }
    }
}
