/*
 * Holds one letter prepared for export. The constructor copies a fixed set of document fields out
 * of a TypedContent into a string map, converting dates and decimals to text. The mailbox name,
 * branch name and attachment path list are set afterwards through setters. The getters return the
 * live objects, so a change to the returned map or list is seen by every holder.
 */
package com.melrinia.ibank.export.machine.letters;

import com.melrinia.sinker.content.TypedContent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Данные письма для выгрузки: строковые значения полей документа, наименования почтового ящика и
 * подразделения, пути вложений в архиве.
 */
public class LetterExportInfo {

    /**
     * Only these keys are copied. The map always holds each of them, with a null value when the
     * content returned null.
     */
    private static final String[] CONTENT_FIELDS = {
            LetterExportFields.DATE_DOC, LetterExportFields.NUM_DOC, LetterExportFields.REF,
            LetterExportFields.SENDER, LetterExportFields.RECIPIENT, LetterExportFields.SUBJ_LETTER,
            LetterExportFields.LETTER_BODY, LetterExportFields.CLN_ACCOUNT, LetterExportFields.FORMAT
    };

    private final Map<String, String> documentContent = new HashMap<>();
    private String mailBoxName;
    private String branchName;
    /**
     * Null until setAttachFileNameList is called.
     */
    private List<String> attachFileNameList;

    public LetterExportInfo(TypedContent content) {
        for (String field : CONTENT_FIELDS) {
            documentContent.put(field, toText(content.get(field)));
        }
    }

    /**
     * Дата - dd.MM.yyyy, число - без экспоненты, null остаётся null.
     */
    private static String toText(Object value) {
        // Null stays null rather than becoming "", so a missing field stays distinct from an empty
        // one.
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is created per call and formats in the JVM default time zone.
            return new SimpleDateFormat("dd.MM.yyyy").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: a value of 1E+3 becomes "1000", where
            // toString would give "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public Map<String, String> getDocumentContent() {
        return documentContent;
    }

    public String getMailBoxName() {
        return mailBoxName;
    }

    public void setMailBoxName(String mailBoxName) {
        this.mailBoxName = mailBoxName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public List<String> getAttachFileNameList() {
        return attachFileNameList;
    }

    public void setAttachFileNameList(List<String> attachFileNameList) {
        this.attachFileNameList = attachFileNameList;
    }
}
