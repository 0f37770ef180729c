package com.melrinia.ibank.print.util;

import java.util.Locale;

/**
 * Источник сведений о jasper-формах: по идентификатору формы (типу документа) и локали
 * определяет модуль и имя файла печатной формы.
 */
public abstract class AbstractJasperFormContainer {

    /**
     * @param formId идентификатор формы, например "doc/payment" или "bank_currency_rates"
     * @param locale локаль формы
     * @return сведения о форме
     */
    public abstract JasperFormInfo getJasperFormInfo(String formId, Locale locale);
}
