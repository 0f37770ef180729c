/*
 * Wraps an iterator of operation maps as a print container that turns each map into an
 * OperationDocument. Account, organization, bank and branch data are fetched from the export
 * service once and cached in fields for every later document. An optional list of operation hashes
 * fixes each document's output position and ends iteration once every listed hash has been
 * matched. getZipFileName builds a folder/file path that separates credit and debit documents.
 */
package com.melrinia.ibank.print.operation_document;

import com.melrinia.ibank.print.PrintContainer;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAccount;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.util.SortedPrintList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Контейнер документов операций
 */
public class OperationDocumentPrintContainer extends PrintContainer<Map<String, String>, OperationDocument> {

    private final long clientId;
    private final long accountId;
    private final boolean isExternal;
    /**
     * Lazily filled caches that are shared by all documents this container converts.
     */
    private InfAccount accountInfo;
    private InfOrganization organizationInfo;
    private InfBank currentBankInfo;
    private Long branchId;
    /* Список хэшей документов, которые могут быть загружены в контейнер */
    protected List<String> operationsHashes;

    public OperationDocumentPrintContainer(Iterator<? extends Map<String, String>> operationIter,
                                           List<String> hashes, long clientId, long accountId, boolean isExternal) {
        this(operationIter, hashes, clientId, accountId, isExternal, null);
    }

    @SuppressWarnings("unchecked")
    public OperationDocumentPrintContainer(Iterator<? extends Map<String, String>> operationIter,
                                           List<String> hashes,
                                           long clientId,
                                           long accountId,
                                           boolean isExternal,
                                           BiFunction<OperationDocument, Locale, String> outputNamer) {
        // The double cast through the raw Iterator type lets a wildcard-typed iterator be passed
        // where the superclass takes Iterator<Map<String, String>>.
        super((Iterator<Map<String, String>>) (Iterator) operationIter, outputNamer);
        this.clientId = clientId;
        this.accountId = accountId;
        this.isExternal = isExternal;
        // The list is copied because getCurrentIndex writes nulls into it as hashes are matched.
        this.operationsHashes = hashes == null ? null : new ArrayList<>(hashes);
    }

    @Override
    public OperationDocument convert(IExportService service, Map<String, String> from) {
        // Java evaluates arguments left to right, so getAccount fills accountInfo before
        // getCurrentBankInfo and getBranchId read its BIC. External accounts pass a null branch
        // without looking it up.
        return new OperationDocument(from, getAccount(service),
                getOrganization(service),
                getCurrentBankInfo(service),
                isExternal ? null : getBranchId(service));
    }

    public static String getZipFileName(OperationDocument document, Locale locale) {
        // An OPER_TYPE of "1" puts the file under the credit folder name, and any other value puts
        // it under the debit one.
        boolean isCredit = "1".equals(document.getOperation().get("OPER_TYPE"));
        return Util.correctFileName(Util.getLocalizedMessage(isCredit ? "exportOperationDocumentCredit" : "exportOperationDocumentDebit", locale))
                + "/" + Util.correctFileName(document.getFileName(locale));
    }

    private InfAccount getAccount(IExportService service){
        if (accountInfo == null) {
            accountInfo = service.getInfAccount(accountId, isExternal);
        }
        return accountInfo;
    }

    private InfOrganization getOrganization(IExportService service){
        if (organizationInfo == null){
            organizationInfo = service.getOrganization(clientId);
        }
        return organizationInfo;
    }

    private InfBank getCurrentBankInfo(IExportService service){
        if (currentBankInfo == null){
            currentBankInfo = service.getBankInfoFromBanksByBic(accountInfo.getBankBic());
        }
        return currentBankInfo;
    }

    /**
     * Caches the looked-up id in a Long field, so null means not yet fetched; the value is unboxed
     * on return.
     */
    private long getBranchId(IExportService service) {
        if (branchId == null) {
            branchId = service.getBranchId(accountInfo.getBankBic());
        }
        return branchId;
    }

    @Override
    public List<JasperPrint> getPrintListImpl() {
        return new SortedPrintList();
    }

    /**
     * Returns the position of the document's HASH in the list and nulls that slot, so repeated
     * hashes go to successive slots. Example: with hashes [a, b, a], the first "a" gets 0 and the
     * next "a" gets 2. Unknown hashes, or no list, fall back to the superclass index.
     */
    @Override
    public int getCurrentIndex(OperationDocument document) {
        if (operationsHashes == null){
            return super.getCurrentIndex(document);
        }
        int index = operationsHashes.indexOf(document.getOperation().get("HASH"));
        if (index < 0) {
            return super.getCurrentIndex(document);
        }
        operationsHashes.set(index, null);  // "удаляем" найденный индекс
        return index;
    }

    @Override
    protected Iterator<Map<String, String>> getPrintIterator() {
        Iterator<Map<String, String>> srcIterator = super.getPrintIterator();
        return new Iterator<Map<String, String>>() {
            @Override
            public boolean hasNext() {
                // Iteration stops when the source runs out or every hash slot has been consumed.
                // An empty hash list stops it immediately, because allMatch on an empty stream is
                // true.
                return !(!srcIterator.hasNext() || (operationsHashes != null && operationsHashes.stream().allMatch(Objects::isNull)));
            }

            @Override
            public Map<String, String> next() {
                return srcIterator.next();
            }
        };
    }
}
