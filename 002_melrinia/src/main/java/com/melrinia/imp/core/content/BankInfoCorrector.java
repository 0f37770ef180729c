/*
 * Reads a bank identifier code from one named field of the injected import document, looks the
 * bank up in the bank source and writes the bank's name and account into two other named fields.
 * Both overloads share that lookup and differ only in what they do when the source returns no
 * bank.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.IBankSource;

/**
 * Определяет и проставляет информацию об банке-получателе(корреспонденте) по БИК(SWIFT).
 */
@Bean
public class BankInfoCorrector {

    private final IBankSource bankSource;
    private final ImportDocument content;

    public BankInfoCorrector(@Inject IBankSource bankSource, @Inject ImportDocument content) {
        this.bankSource = bankSource;
        this.content = content;
    }

    /**
     * When the lookup returns null, the target fields are left untouched, so any values already in
     * the document stay.
     */
    public void apply(String bicField, String nameField, String accountField) {
        String bic = content.get(bicField);
        InfBank bankInfo = bankSource.getBankInfo(bic);
        if (bankInfo != null) {
            content.put(nameField, bankInfo.getName());
            content.put(accountField, bankInfo.getAccount());
        }
    }

    /**
     * With clearIfNotFound, an unknown BIC clears nameField and accountField.
     */
    public void apply(String bicField, String nameField, String accountField, boolean clearIfNotFound) {
        InfBank bankInfo = bankSource.getBankInfo(content.get(bicField));
        if (bankInfo != null) {
            content.put(nameField, bankInfo.getName());
            content.put(accountField, bankInfo.getAccount());
        } else if (clearIfNotFound) {
            content.put(nameField, "");
            content.put(accountField, "");
        }
    }
}
