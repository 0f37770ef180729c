/*
 * Applies the loaded print settings to the template context; isNeededToPrepare accepts every
 * document. It adds whether to print the system date and drops the client comments, bank comments
 * and acceptance info that the settings turn off.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Компонент для раскладывания в контекст шаблона доп. свойств, необходимых для печати
 */
public class PrintPreparerComponent implements IBankDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String,
            Object> content) {
        IPrintSettings printSettings = service.loadPrintSettings();

        content.put("PRINT_SYSTEM_DATE", printSettings.isPrintSystemDate());

        // Removal only affects keys that earlier preparers already put into content; Map.remove
        // ignores absent keys.
        if (!printSettings.isClientComment())
            content.remove("CLIENT_COMMENTS");
        if (!printSettings.isBankComment())
            content.remove("BANK_COMMENTS");
        if (!printSettings.isAcceptInfo())
            content.remove("ACCEPT_INFO");
    }


    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return true;
    }
}
