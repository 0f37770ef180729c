/*
 * Describes one print form by module (entity) name and form name. It can also carry a lookup from
 * a related document type to that document's form, which is used when printing a recall. Forms
 * built with the two-argument constructor have no lookup, so getRelatedForm on them always throws.
 */
package com.melrinia.ibank.print.util;

import java.util.function.Function;

/**
 * Сведения о печатной форме: модуль (сущность) и имя формы. Для отзыва форма берется у связанного
 * (отзываемого) типа документа через {@link #getRelatedForm(String)}.
 */
public class JasperFormInfo {
    private final String entityName;
    private final String formName;
    /**
     * This lookup may be null. It is applied on every getRelatedForm call and not at construction.
     */
    private final Function<String, JasperFormInfo> relatedForms;

    public JasperFormInfo(String entityName, String formName) {
        this(entityName, formName, null);
    }

    /**
     * @param relatedForms по типу связанного документа дает его форму отзыва
     */
    public JasperFormInfo(String entityName, String formName, Function<String, JasperFormInfo> relatedForms) {
        this.entityName = entityName;
        this.formName = formName;
        this.relatedForms = relatedForms;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * @param docType тип связанного документа, например "doc/payment" для отзыва платежного поручения
     * @return форма связанного документа
     * @throws IllegalStateException если для формы связанные формы не определены
     */
    public JasperFormInfo getRelatedForm(String docType) {
        // A missing lookup and a lookup that returns null both end in the same
        // IllegalStateException. Callers therefore never receive null and need no null check.
        JasperFormInfo related = relatedForms == null ? null : relatedForms.apply(docType);
        if (related == null) {
            throw new IllegalStateException("Не найдена печатная форма для документа " + docType);
        }
        return related;
    }

    @Override
    public String toString() {
        return "JasperFormInfo{entityName='" + entityName + "', formName='" + formName + "'}";
    }
}
