/*
 * Shows how one contract has been paid. invoke reads the contract ID, and loadReport finds the
 * contract and scans all payment orders. It keeps the orders that refer to the contract and are
 * not deleted, and sums the amounts of the executed ones. The header is the contract row from
 * ContractsLoader.toContent plus SUM; the rows list every matching payment whatever its state.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Исполнение договора (GET_CONTRACT_REPORT, параметр ID): платежные поручения (кроме удаленных)
 * по договору - с его идентификатором в CONTRACT_ID либо с его номером и датой в CONTRACT_NUM и
 * CONTRACT_CONCLUDE_DATE. Строки: ID, NUM_DOC, DATE_DOC, AMOUNT, RCPT_NAME, PAYMENT_DETAILS, ST;
 * заголовок - поля договора и SUM (сумма исполненных платежей).
 */
public class ContractReportLoader implements RequestHandler {

    private static final String PAYMENT = "doc/payment";

    /**
     * A payment in any of these states is left out of both the rows and the sum.
     */
    private static final List<Integer> DELETED_STATES = Arrays.asList(Status.DELETED.intValue(),
            Status.DELETED_AFTER_REJECT.intValue(), Status.DELETED_LOCAL.intValue(), Status.DELETED_DRAFT_LOCAL.intValue());

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
        Long id = BudgetExpenseListLoader.getLong(request.param, "ID", true);
        return new Response(request.uid, loadReport(dao, id), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public ListResponse<Content> loadReport(IVelnovioDao dao, Long contractId) throws SinkerException {
        // findContract throws when the contract does not exist, so the scan below always has a
        // contract to match against.
        Contract contract = ContractsLoader.findContract(dao, contractId);
        List<Content> rows = new ArrayList<Content>();
        BigDecimal executed = BigDecimal.ZERO;
        try {
            for (PersistentDocument doc : dao.listPersistentDocument(PAYMENT, null, null, null)) {
                if (DELETED_STATES.contains(doc.status) || !isContractPayment(doc, contract))
                    continue;
                BigDecimal amount = (BigDecimal) doc.getTypedValue("AMOUNT");
                // Only executed payments count toward SUM; other live payments still appear as
                // rows. Example: an executed 100.00 and a not yet executed 50.00 give two rows and
                // SUM 100.00.
                if (amount != null && doc.status == Status.EXECUTED.intValue())
                    executed = executed.add(amount);
                Content row = new Content();
                row.put("ID", doc.oid);
                row.put("NUM_DOC", doc.getStringValue("NUM_DOC"));
                row.put("DATE_DOC", doc.getStringValue("DATE_DOC"));
                // A missing amount shows as an empty string and adds nothing to the sum.
                row.put("AMOUNT", amount == null ? "" : NumberUtils.format(amount));
                row.put("RCPT_NAME", doc.getStringValue("RCPT_NAME"));
                row.put("PAYMENT_DETAILS", doc.getStringValue("PAYMENT_DETAILS"));
                row.put("ST", doc.status);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            throw BudgetExpenseListLoader.error(null, "CanNotGetContractReport", e);
        }
        Content header = ContractsLoader.toContent(contract);
        header.put("SUM", NumberUtils.format(executed));
        return BudgetExpenseListLoader.toListResponse("contract_report", rows, header);
    }

    /**
     * A non-blank CONTRACT_ID decides alone, and the number and date are then not consulted.
     * Otherwise CONTRACT_NUM must equal the contract number exactly, so a contract without a
     * number never matches this way. If the contract has a date, CONTRACT_CONCLUDE_DATE must also
     * be a Date that formats to the same text.
     */
    private static boolean isContractPayment(PersistentDocument doc, Contract contract) {
        String contractId = doc.getStringValue("CONTRACT_ID");
        if (contractId != null && !contractId.trim().isEmpty())
            return contractId.trim().equals(String.valueOf(contract.id));
        Object date = doc.getTypedValue("CONTRACT_CONCLUDE_DATE");
        return contract.number != null && contract.number.equals(doc.getStringValue("CONTRACT_NUM"))
                && (contract.date == null || date instanceof Date
                && BudgetExpenseListLoader.formatDate(contract.date).equals(BudgetExpenseListLoader.formatDate((Date) date)));
    }
}
