/*
 * Describes a document form: it maps the DM_ meta keys to the document's own field names and gives
 * the form's localized name. getFileName checks hasFieldNameByMeta before it calls
 * getFieldNameByMeta.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Locale;

public interface InfDocumentMeta {

    public static final String DM_DATE = "DATE";
    public static final String DM_NUMBER = "NUMBER";
    public static final String DM_CARD_NUMBER = "CARD_NUMBER";
    public static final String DM_ABS_DOC_ID = "ABS_DOC_ID";

    public String getFieldNameByMeta(String metaName);

    public boolean hasFieldNameByMeta(String metaName);

    public boolean isSingleRecipient();

    /**
     * Получить локализованное нименование формы
     *
     * @param locale целевая локаль
     *
     * @return наименование формы
     */
    public String getDocumentNativeName(Locale locale);

}
