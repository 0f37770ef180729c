/*
 * Holds a fixed, shared table of currency control document types related to a contract. The table
 * has two groups: types that carry the UNC in a plain field, and types that carry it in each line
 * of a list field. getContractReportDocTypes returns the single instance. Callers iterate its two
 * groups and, for the second group, need the list field name to reach the lines before reading
 * searchField.
 */
package com.melrinia.sinker;

import java.util.Arrays;
import java.util.List;

/**
 * Документы валютного контроля, относящиеся к контракту: поле (или поле строк списка), в котором
 * документ указывает уникальный номер контракта (УНК).
 */
public final class CurmRelatedDocsHolder {

    /**
     * Built once when the class loads and shared by all callers. Adding a related document type
     * means adding an entry here.
     */
    private static final CurmRelatedDocs CONTRACT_REPORT_DOC_TYPES = new CurmRelatedDocs(
            Arrays.asList(
                    new Doc("doc/currency_payment", "UNC"),
                    new Doc("doc/currency_transit_notify", "UNC")),
            Arrays.asList(
                    new DocWithListField("doc/inquiry", "LIST", "UNC"),
                    new DocWithListField("doc/inquiry_voucher_docs", "LIST", "UNC")));

    private CurmRelatedDocsHolder() {
    }

    /**
     * @return документы, попадающие в список документов контракта (DOC_LIST)
     */
    public static CurmRelatedDocs getContractReportDocTypes() {
        return CONTRACT_REPORT_DOC_TYPES;
    }

    /**
     * With package-private constructors, instances can only be created inside this package.
     */
    public static class CurmRelatedDocs {
        private final List<Doc> docs;
        private final List<DocWithListField> docsWithListFields;

        CurmRelatedDocs(List<Doc> docs, List<DocWithListField> docsWithListFields) {
            this.docs = docs;
            this.docsWithListFields = docsWithListFields;
        }

        public Iterable<Doc> getDocs() {
            return docs;
        }

        public Iterable<DocWithListField> getDocsWithListFields() {
            return docsWithListFields;
        }
    }

    /**
     * Тип документа и его поле с УНК.
     */
    public static class Doc {
        private final String docType;
        /**
         * Field on the document itself that holds the UNC.
         */
        private final String searchField;

        Doc(String docType, String searchField) {
            this.docType = docType;
            this.searchField = searchField;
        }

        public String getDocType() {
            return docType;
        }

        public String getSearchField() {
            return searchField;
        }
    }

    /**
     * Тип документа, его поле-список и поле строк списка с УНК.
     */
    public static class DocWithListField {
        private final String docType;
        /**
         * listField names the field holding the lines. searchField is read in each line, not on
         * the document.
         */
        private final String listField;
        private final String searchField;

        DocWithListField(String docType, String listField, String searchField) {
            this.docType = docType;
            this.listField = listField;
            this.searchField = searchField;
        }

        public String getDocType() {
            return docType;
        }

        public String getListField() {
            return listField;
        }

        public String getSearchField() {
            return searchField;
        }
    }
}
