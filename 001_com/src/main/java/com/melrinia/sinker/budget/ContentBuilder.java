/*
 * Builds one report row per document and expense item: the document's non-list fields by name
 * through its ContentMeta, then the fixed ID, ST, SIGN_NUM and ITEM_* columns.
 */
package com.melrinia.sinker.budget;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;

/**
 * Строка отчета по бюджетному списанию: поля документа (кроме списков) по именам, идентификатор
 * ID, статус ST, число подписей SIGN_NUM и поля строки расшифровки ITEM_CODE, ITEM_AMOUNT,
 * ITEM_BUDGET_ID, ITEM_BUDGET_NAME.
 */
public class ContentBuilder {
    /**
     * Set through setSignNum and reused for every row built until it is changed.
     */
    private String signNum;

    public void setSignNum(String signNum) {
        this.signNum = signNum;
    }

    public Content make(PersistentDocument document, Long oid, ExpenseItem item) {
        Content row = new Content();
        ContentMeta meta = ContentConverter.getDocDef(document.getType());
        for (ContentField field : meta.getFields()) {
            if (!field.isListField()) {
                String value = meta.getStringValue(field.getName(), document.getContent());
                // Fields whose value is null are left out of the row rather than stored as empty.
                if (value != null)
                    row.put(field.getName(), value);
            }
        }
        // The fixed columns are put after the document fields, so a document field with the same
        // name is overwritten.
        row.put("ID", String.valueOf(oid));
        row.put("ST", String.valueOf(document.getStatus()));
        row.put("SIGN_NUM", signNum);
        row.put("ITEM_CODE", item.getCode());
        // A null amount or budget id becomes "", not "null".
        row.put("ITEM_AMOUNT", item.getAmount() == null ? "" : NumberUtils.format(item.getAmount()));
        row.put("ITEM_BUDGET_ID", item.getBudgetId() == null ? "" : item.getBudgetId().toString());
        row.put("ITEM_BUDGET_NAME", item.getBudgetName());
        return row;
    }
}
