/*
 * Holds a document's type, entity name, form name and optional recall form name. Each value is set
 * once in a constructor and exposed through getters. The three-argument constructor leaves the
 * recall form name null.
 */
package com.melrinia.ibank.print.util;

/** Информация о документе, на основе данных которой выбирается форматная печатная форма. */
public class JasperDocumentInfo {

    private String docType;
    private String entityName;
    private String formName;
    private String recallFormName;

    public JasperDocumentInfo(String docType, String entityName, String formName) {
        // Delegates to the full constructor with a null recall form name, so getRecallFormName
        // returns null for instances built this way.
        this(docType, entityName, formName, null);
    }

    public JasperDocumentInfo(String docType, String entityName, String formName, String recallFormName) {
        this.docType = docType;
        this.entityName = entityName;
        this.formName = formName;
        this.recallFormName = recallFormName;
    }

    public String getDocType() {
        return docType;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFormName() {
        return formName;
    }

    public String getRecallFormName() {
        return recallFormName;
    }

    @Override
    public String toString() {
        // A null recall form name prints as a placeholder text instead of the word null, while the
        // other three fields print null as is.
        return "JasperDocumentInfo{" +
                "docType='" + docType + '\'' +
                ", entityName='" + entityName + '\'' +
                ", formName='" + formName + '\'' +
                ", recallFormName='" + (recallFormName == null ? "<отсутствует>" : recallFormName) + '\'' +
                '}';
    }
}
