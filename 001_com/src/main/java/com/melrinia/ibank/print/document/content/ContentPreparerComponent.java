/*
 * Copies the document's whole field map into user data in one step.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Первый подготовщик пользовательских данных: переносит значения всех полей документа
 * (с их типами, списковые поля - списками строк) в user-data.
 */
public class ContentPreparerComponent implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
        // putAll replaces any keys already in content that share a field name.
        content.putAll(document.toMap());
    }
}
