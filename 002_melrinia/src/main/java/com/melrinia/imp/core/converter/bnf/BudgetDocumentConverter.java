/*
 * Splits a file of budget expense documents into two blocks in one Cp1251 text output. Every input
 * document must have type doc/budget_expense_list, or the whole conversion stops. Each document
 * first has its BUDGET_EXPENSE rows rewritten into ITEMS rows. When the client document type is
 * budget_expense_list or budget_transactions and the payer's BIC and account match no account in
 * the account source, the document is written at once under a doc/transactions_create header.
 * Every other document is held back and written afterwards under a single doc/budget_expense_list
 * header.
 */
package com.melrinia.imp.core.converter.bnf;

import com.melrinia.imp.core.content.InfAccountFilter;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.source.IAccountSource;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BudgetDocumentConverter implements IConverter
{
    @Override
    @SneakyThrows
    public void convert(ConverterContext converterContext, ImportSession session) throws IOException
    {
        String clientDocType;
        // True only for the two client document types checked here; for any other type every
        // document goes to the budget block.
        boolean separatePayment = ("doc/budget_expense_list".equals(clientDocType = session.getClientDocType()) ||
                                    "doc/budget_transactions".equals(clientDocType));

        //Lets separate budget document on simple and create transaction
        try (IBankDocumentReader input = new IBankDocumentReader(converterContext.getInputFile());
            PrintWriter output = new PrintWriter(
                    converterContext.getOutputFile(), "Cp1251"))
        {
            List<ImportDocument> budgetDocuments = new ArrayList<>();
            ImportDocument document;
            boolean firstDoc = true;

            while(input.hasDocument())
            {
                document = input.nextDocument();
                // One document of another type rejects the whole file, even after earlier
                // documents were written.
                if(!"doc/budget_expense_list".equals(document.getDocType()))
                    throw new ImportException("Неверный формат файла импорта");

                // Runs before routing, so documents in both blocks carry the rebuilt ITEMS rows.
                adaptContent(document);

                if (separatePayment && isTransactionCreate(document, converterContext.getHelper().getAccountSource()))
                {
                    // The transactions_create header and the session flag are set once, just
                    // before the first document routed here.
                    if(firstDoc)
                    {
                        writeHeader(output, "doc/transactions_create", firstDoc);
                        session.addAttribute("IS_BUDGET_EXPENSE_LIST_DOC_TYPE", Boolean.TRUE);
                        firstDoc = false;
                    }

                writeInFile(output, document);
                }
            else
                {
                    // Held back so all budget documents follow the transaction block under one
                    // header.
                    budgetDocuments.add(document);
                }
            }

            if(!budgetDocuments.isEmpty())
            {
                // If no transaction was written, firstDoc is still true, so the file starts
                // directly with this header and has no blank line first.
                writeHeader(output, "doc/budget_expense_list", firstDoc);
                for(ImportDocument budgetPayment : budgetDocuments)
                {
                    writeInFile(output, budgetPayment);
                }
            }
        }
    }

    /**
     * Puts a blank line before the header unless it opens the file, then writes
     * Content-Type=docType.
     */
    private void writeHeader(PrintWriter output, String docType, boolean firstDoc)
    {
        //Запишем заголовок
        if(!firstDoc)
            output.println();
        output.append("Content-Type=");
        output.println(docType);
    }

    /**
     * Writes a blank line, then one key=value line per key; keys with null values are skipped.
     */
    private void writeInFile(PrintWriter output, ImportDocument document)
    {
        //Запишем документ
        output.println();
        for (Object keyObject : document.keySet())
        {
            String key = (String) keyObject;
            String value = document.get(key);
            if(value == null)
                continue;

            output.append(key).append("=");
            output.println(value);
        }
    }

    /**
     * True when the account source returns no accounts for the payer's BIC and account pair.
     */
    private boolean isTransactionCreate(ImportDocument document, IAccountSource accountSource)
    {
        String bic = document.get("PAYER_BANK_BIC");
        String account = document.get("PAYER_ACCOUNT");

        return accountSource.getAccounts(new InfAccountFilter().setBic(bic).setAccount(account)).isEmpty();
    }

    /**
     * Moves BUDGET_EXPENSE rows into ITEMS under ITEM_-prefixed keys; AMOUNT becomes ITEM_AMOUNT
     * and PAYMENT_DETAILS becomes ITEM_PAYMENT_DETAILS. It does nothing when BUDGET_EXPENSE is
     * empty.
     */
    private void adaptContent(ImportDocument document)
    {
        ImportDocumentList budgetItems;
        if(!(budgetItems = document.getListField("BUDGET_EXPENSE")).isEmpty())
        {
            ImportDocumentList chargeItems = document.getListField("ITEMS");
            // remove() is called on the current ITEMS list before the rows are rebuilt from the
            // budget rows.
            chargeItems.remove();
            for (ImportDocumentRecord item : budgetItems)
            {
                // Each new row reuses the index of its source row, so a budget row at index 2
                // becomes ITEMS row 2.
                ImportDocumentRecord newItem = chargeItems.createRecord(item.getIndex());
                newItem.put("ITEM_CODE", item.get("ITEM_CODE"));
                newItem.put("ITEM_AMOUNT", item.get("AMOUNT"));
                newItem.put("ITEM_PAYMENT_DETAILS", item.get("PAYMENT_DETAILS"));
                newItem.put("ITEM_BUDGET_NAME", item.get("BUDGET_NAME"));
                newItem.put("ITEM_SOURCE_CODE", item.get("SOURCE_CODE"));
                newItem.put("ITEM_BUDGET_ID", item.get("BUDGET_ID"));
                newItem.put("ITEM_SECTION", item.get("SECTION"));
                newItem.put("ITEM_SECTION_ID", item.get("SECTION_ID"));
            }
            // remove() is then called on BUDGET_EXPENSE, after its rows have been copied.
            budgetItems.remove();
        }
    }
}
