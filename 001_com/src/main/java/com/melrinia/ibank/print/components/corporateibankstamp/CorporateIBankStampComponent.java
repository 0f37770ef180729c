/*
 * Holds the design-time data of a corporate bank stamp. On top of what AbstractIBankStamp
 * provides, it adds a third key and, for each of up to three signers, a name, a validity period, a
 * code and an employee id. Each value is stored as an expression string and exposed through a
 * getter and a setter that fires a property-change event. collectExpressions turns these strings
 * into JRDesignExpression objects in the inherited fieldExpressions map, under upper-case keys
 * such as KEY_3 or EMP_ID_2. The copy constructor instead copies that map through a
 * JRBaseObjectFactory.
 */
package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.AbstractIBankStamp;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateIBankStampComponent extends AbstractIBankStamp {
    /**
     * Property names that the setters pass to their property-change events, one for each field
     * below.
     */
    public static final String KEY_3_PROPERTY = "key3";
    public static final String SIGNER_NAME_1_PROPERTY = "signerName1";
    public static final String SIGNER_NAME_2_PROPERTY = "signerName2";
    public static final String SIGNER_NAME_3_PROPERTY = "signerName3";
    public static final String VALIDITY_FROM_1_PROPERTY = "validityFrom1";
    public static final String VALIDITY_TO_1_PROPERTY = "validityTo1";
    public static final String VALIDITY_FROM_2_PROPERTY = "validityFrom2";
    public static final String VALIDITY_TO_2_PROPERTY = "validityTo2";
    public static final String VALIDITY_FROM_3_PROPERTY = "validityFrom3";
    public static final String VALIDITY_TO_3_PROPERTY = "validityTo3";
    public static final String CODE_1_PROPERTY = "code1";
    public static final String CODE_2_PROPERTY = "code2";
    public static final String CODE_3_PROPERTY = "code3";
    public static final String EMPLOYEE_ID_1_PROPERTY = "empId1";
    public static final String EMPLOYEE_ID_2_PROPERTY = "empId2";
    public static final String EMPLOYEE_ID_3_PROPERTY = "empId3";

    /**
     * Each field holds expression text, not an evaluated value. The default constructor fills each
     * one from ComponentsUtils.makeBankDataExpression with the matching upper-case key.
     */
    private String key3;
    private String signerName1;
    private String signerName2;
    private String signerName3;
    private String validityFrom1;
    private String validityTo1;
    private String validityFrom2;
    private String validityTo2;
    private String validityFrom3;
    private String validityTo3;
    private String code1;
    private String code2;
    private String code3;
    private String empId1;
    private String empId2;
    private String empId3;

    /**
     * Sets every field to its default bank-data expression before calling collectExpressions,
     * which reads these fields. Calling it first would build the map from null fields.
     */
    public CorporateIBankStampComponent() {
        this.key3 = ComponentsUtils.makeBankDataExpression("KEY_3");
        this.signerName1 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_1");
        this.signerName2 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_2");
        this.signerName3 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_3");
        this.validityFrom1 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_1");
        this.validityTo1 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_1");
        this.validityFrom2 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_2");
        this.validityTo2 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_2");
        this.validityFrom3 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_3");
        this.validityTo3 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_3");
        this.code1 = ComponentsUtils.makeBankDataExpression("CODE_1");
        this.code2 = ComponentsUtils.makeBankDataExpression("CODE_2");
        this.code3 = ComponentsUtils.makeBankDataExpression("CODE_3");
        this.empId1 = ComponentsUtils.makeBankDataExpression("EMP_ID_1");
        this.empId2 = ComponentsUtils.makeBankDataExpression("EMP_ID_2");
        this.empId3 = ComponentsUtils.makeBankDataExpression("EMP_ID_3");

        collectExpressions();
    }

    /**
     * Copies another component for the given factory. The source is first passed to the superclass
     * constructor. The string fields are then copied as references, which is enough since Strings
     * are immutable, and every entry of the source's field expression map is converted by
     * factory.getExpression. collectExpressions is not called here, so the copy's map mirrors the
     * source's map rather than being rebuilt from the copied strings.
     */
    public CorporateIBankStampComponent(CorporateIBankStampComponent component, JRBaseObjectFactory factory) {
        super(component);
        this.key3 = component.getKey3();
        this.signerName1 = component.getSignerName1();
        this.signerName2 = component.getSignerName2();
        this.signerName3 = component.getSignerName3();
        // Keys are kept as they are, so the copy answers the same field names as the source.
        for (Map.Entry<String, JRExpression> entryCollection : component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entryCollection.getKey(), factory.getExpression(entryCollection.getValue()));
        }
        this.validityFrom1 = component.getValidityFrom1();
        this.validityTo1 = component.getValidityTo1();
        this.validityFrom2 = component.getValidityFrom2();
        this.validityTo2 = component.getValidityTo2();
        this.validityFrom3 = component.getValidityFrom3();
        this.validityTo3 = component.getValidityTo3();
        this.code1 = component.getCode1();
        this.code2 = component.getCode2();
        this.code3 = component.getCode3();
        this.empId1 = component.getEmpId1();
        this.empId2 = component.getEmpId2();
        this.empId3 = component.getEmpId3();
    }

    public String getKey3() {
        return key3;
    }

    /**
     * Like every setter in this class, this one fires a property-change event carrying the old and
     * new value. fieldExpressions is not touched, so the new text reaches the map only when
     * collectExpressions runs again.
     */
    public void setKey3(String key3) {
        String old = this.key3;
        this.key3 = key3;
        getEventSupport().firePropertyChange(KEY_3_PROPERTY, old, this.key3);
    }

    public String getSignerName1() {
        return signerName1;
    }

    public void setSignerName1(String signerName1) {
        String old = this.signerName1;
        this.signerName1 = signerName1;
        getEventSupport().firePropertyChange(SIGNER_NAME_1_PROPERTY, old, this.signerName1);
    }

    public String getSignerName2() {
        return signerName2;
    }

    public void setSignerName2(String signerName2) {
        String old = this.signerName2;
        this.signerName2 = signerName2;
        getEventSupport().firePropertyChange(SIGNER_NAME_2_PROPERTY, old, this.signerName2);
    }

    public String getSignerName3() {
        return signerName3;
    }

    public void setSignerName3(String signerName3) {
        String old = this.signerName3;
        this.signerName3 = signerName3;
        getEventSupport().firePropertyChange(SIGNER_NAME_3_PROPERTY, old, this.signerName3);
    }

    public String getValidityFrom1() {
        return validityFrom1;
    }

    /**
     * The start and end of a signer's validity are separate strings, and nothing here checks that
     * one comes before the other.
     */
    public void setValidityFrom1(String validityFrom1) {
        String old = this.validityFrom1;
        this.validityFrom1 = validityFrom1;
        getEventSupport().firePropertyChange(VALIDITY_FROM_1_PROPERTY, old, this.validityFrom1);
    }

    public String getValidityTo1() {
        return validityTo1;
    }

    public void setValidityTo1(String validityTo1) {
        String old = this.validityTo1;
        this.validityTo1 = validityTo1;
        getEventSupport().firePropertyChange(VALIDITY_TO_1_PROPERTY, old, this.validityTo1);
    }

    public String getValidityFrom2() {
        return validityFrom2;
    }

    public void setValidityFrom2(String validityFrom2) {
        String old = this.validityFrom2;
        this.validityFrom2 = validityFrom2;
        getEventSupport().firePropertyChange(VALIDITY_FROM_2_PROPERTY, old, this.validityFrom2);
    }

    public String getValidityTo2() {
        return validityTo2;
    }

    public void setValidityTo2(String validityTo2) {
        String old = this.validityTo2;
        this.validityTo2 = validityTo2;
        getEventSupport().firePropertyChange(VALIDITY_TO_2_PROPERTY, old, this.validityTo2);
    }

    public String getValidityFrom3() {
        return validityFrom3;
    }

    public void setValidityFrom3(String validityFrom3) {
        String old = this.validityFrom3;
        this.validityFrom3 = validityFrom3;
        getEventSupport().firePropertyChange(VALIDITY_FROM_3_PROPERTY, old, this.validityFrom3);
    }

    public String getValidityTo3() {
        return validityTo3;
    }

    public void setValidityTo3(String validityTo3) {
        String old = this.validityTo3;
        this.validityTo3 = validityTo3;
        getEventSupport().firePropertyChange(VALIDITY_TO_3_PROPERTY, old, this.validityTo3);
    }

    public String getCode1() {
        return code1;
    }

    public void setCode1(String code1) {
        String old = this.code1;
        this.code1 = code1;
        getEventSupport().firePropertyChange(CODE_1_PROPERTY, old, this.code1);
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        String old = this.code2;
        this.code2 = code2;
        getEventSupport().firePropertyChange(CODE_2_PROPERTY, old, this.code2);
    }

    public String getCode3() {
        return code3;
    }

    public void setCode3(String code3) {
        String old = this.code3;
        this.code3 = code3;
        getEventSupport().firePropertyChange(CODE_3_PROPERTY, old, this.code3);
    }

    public String getEmpId1() {
        return empId1;
    }

    public void setEmpId1(String empId1) {
        String old = this.empId1;
        this.empId1 = empId1;
        getEventSupport().firePropertyChange(EMPLOYEE_ID_1_PROPERTY, old, this.empId1);
    }

    public String getEmpId2() {
        return empId2;
    }

    public void setEmpId2(String empId2) {
        String old = this.empId2;
        this.empId2 = empId2;
        getEventSupport().firePropertyChange(EMPLOYEE_ID_2_PROPERTY, old, this.empId2);
    }

    public String getEmpId3() {
        return empId3;
    }

    /**
     * Last of the per-signer setters. EMP_ID_3 in fieldExpressions keeps its previous expression
     * until collectExpressions is called.
     */
    public void setEmpId3(String empId3) {
        String old = this.empId3;
        this.empId3 = empId3;
        getEventSupport().firePropertyChange(EMPLOYEE_ID_3_PROPERTY, old, this.empId3);
    }

    @Override
    public void collectExpressions() {
        super.collectExpressions();
        // The map keys here match the names given to makeBankDataExpression in the default
        // constructor, for example KEY_3 for key3.
        this.fieldExpressions.put("KEY_3", new JRDesignExpression(this.key3));
        this.fieldExpressions.put("SIGNER_NAME_1", new JRDesignExpression(this.signerName1));
        this.fieldExpressions.put("SIGNER_NAME_2", new JRDesignExpression(this.signerName2));
        this.fieldExpressions.put("SIGNER_NAME_3", new JRDesignExpression(this.signerName3));
        this.fieldExpressions.put("VALIDITY_FROM_1", new JRDesignExpression(this.validityFrom1));
        this.fieldExpressions.put("VALIDITY_TO_1", new JRDesignExpression(this.validityTo1));
        this.fieldExpressions.put("VALIDITY_FROM_2", new JRDesignExpression(this.validityFrom2));
        this.fieldExpressions.put("VALIDITY_TO_2", new JRDesignExpression(this.validityTo2));
        this.fieldExpressions.put("VALIDITY_FROM_3", new JRDesignExpression(this.validityFrom3));
        this.fieldExpressions.put("VALIDITY_TO_3", new JRDesignExpression(this.validityTo3));
        this.fieldExpressions.put("CODE_1", new JRDesignExpression(this.code1));
        this.fieldExpressions.put("CODE_2", new JRDesignExpression(this.code2));
        this.fieldExpressions.put("CODE_3", new JRDesignExpression(this.code3));
        this.fieldExpressions.put("EMP_ID_1", new JRDesignExpression(this.empId1));
        this.fieldExpressions.put("EMP_ID_2", new JRDesignExpression(this.empId2));
        this.fieldExpressions.put("EMP_ID_3", new JRDesignExpression(this.empId3));
    }
}
