/*
 * Base class for the signature stamp component. Each property holds expression text, and the
 * default constructor sets each one to an expression that reads the same-named bank-data key.
 * Setters change only the text and fire a property change event. collectExpressions turns the
 * current texts into design expressions in fieldExpressions, keyed by bank-data key, which the
 * fill component later evaluates into fieldValues. Changes made through setters reach the fill
 * only after collectExpressions is called again, and each call replaces the entries under the same
 * keys.
 */
package com.melrinia.ibank.print.components;

import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Основа штампа КИ-Подписи: общие свойства штампа (текст выражений) и их выражения по ключам
 * bank-data iBANK_SYSTEM_DATE, DOC_ID, KEY_1, KEY_2, CHECK_SIGNS_RES, CURRENT_TIME.
 */
public abstract class AbstractIBankStamp extends FieldExpressionsComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Property names used as event names by the setters. They differ from the bank-data keys used
     * in fieldExpressions.
     */
    public static final String IBANK_SYSTEM_DATE_PROPERTY = "ibankSystemDate";
    public static final String DOC_ID_PROPERTY = "docId";
    public static final String KEY_1_PROPERTY = "key1";
    public static final String KEY_2_PROPERTY = "key2";
    public static final String CHECK_SIGNS_RES_PROPERTY = "checkSignsRes";
    public static final String CURRENT_TIME_PROPERTY = "currentTime";

    private String ibankSystemDate;
    private String docId;
    private String key1;
    private String key2;
    private String checkSignsRes;
    private String currentTime;

    /**
     * For example, ibankSystemDate starts as $F{bank-data}.get("iBANK_SYSTEM_DATE").
     */
    protected AbstractIBankStamp() {
        this.ibankSystemDate = ComponentsUtils.makeBankDataExpression("iBANK_SYSTEM_DATE");
        this.docId = ComponentsUtils.makeBankDataExpression("DOC_ID");
        this.key1 = ComponentsUtils.makeBankDataExpression("KEY_1");
        this.key2 = ComponentsUtils.makeBankDataExpression("KEY_2");
        this.checkSignsRes = ComponentsUtils.makeBankDataExpression("CHECK_SIGNS_RES");
        this.currentTime = ComponentsUtils.makeBankDataExpression("CURRENT_TIME");
    }

    /**
     * Копирует свойства; выражения копирует наследник.
     */
    protected AbstractIBankStamp(AbstractIBankStamp stamp) {
        // Copies the text values directly, without firing change events.
        this.ibankSystemDate = stamp.getIbankSystemDate();
        this.docId = stamp.getDocId();
        this.key1 = stamp.getKey1();
        this.key2 = stamp.getKey2();
        this.checkSignsRes = stamp.getCheckSignsRes();
        this.currentTime = stamp.getCurrentTime();
    }

    /**
     * Строит выражения полей из текущих значений свойств.
     */
    public void collectExpressions() {
        // Keys are the bank-data names, not the property names, and subclasses read fieldValues
        // under these keys.
        fieldExpressions.put("iBANK_SYSTEM_DATE", new JRDesignExpression(ibankSystemDate));
        fieldExpressions.put("DOC_ID", new JRDesignExpression(docId));
        fieldExpressions.put("KEY_1", new JRDesignExpression(key1));
        fieldExpressions.put("KEY_2", new JRDesignExpression(key2));
        fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(checkSignsRes));
        fieldExpressions.put("CURRENT_TIME", new JRDesignExpression(currentTime));
    }

    public String getIbankSystemDate() {
        return ibankSystemDate;
    }

    public void setIbankSystemDate(String ibankSystemDate) {
        // The old value is kept so that listeners receive both the old and the new text.
        String old = this.ibankSystemDate;
        this.ibankSystemDate = ibankSystemDate;
        getEventSupport().firePropertyChange(IBANK_SYSTEM_DATE_PROPERTY, old, this.ibankSystemDate);
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        // The event carries the old and the new text. fieldExpressions keeps the old expression
        // until collectExpressions runs.
        String old = this.docId;
        this.docId = docId;
        getEventSupport().firePropertyChange(DOC_ID_PROPERTY, old, this.docId);
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        String old = this.key1;
        this.key1 = key1;
        getEventSupport().firePropertyChange(KEY_1_PROPERTY, old, this.key1);
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        String old = this.key2;
        this.key2 = key2;
        getEventSupport().firePropertyChange(KEY_2_PROPERTY, old, this.key2);
    }

    public String getCheckSignsRes() {
        return checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String old = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(CHECK_SIGNS_RES_PROPERTY, old, this.checkSignsRes);
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        String old = this.currentTime;
        this.currentTime = currentTime;
        getEventSupport().firePropertyChange(CURRENT_TIME_PROPERTY, old, this.currentTime);
    }
}
