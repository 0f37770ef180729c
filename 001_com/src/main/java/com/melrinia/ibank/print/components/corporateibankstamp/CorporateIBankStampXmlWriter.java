/*
 * Serializes a signature-stamp component to XML. The inherited writer field encodes each value,
 * and this subclass supplies only the component name and the attribute list. The component carries
 * three numbered signature slots, and each slot has its own key, signer name, validity range, code
 * and employee id.
 */
package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class CorporateIBankStampXmlWriter extends AbstractComponentXmlWriter<CorporateIBankStampComponent> {
    public CorporateIBankStampXmlWriter(Class<CorporateIBankStampComponent> componentTypeClass) {
        super(componentTypeClass);
    }

    @Override
    protected String getComponentName() {
        // The name identifying this component type to the base writer.
        return "corporateIBankStamp";
    }

    @Override
    protected void addAttributes(CorporateIBankStampComponent component) throws IOException {
        // Each attribute copies exactly one component getter, and the calls run in this fixed
        // order.
        writer.addEncodedAttribute("ibankSystemDate", component.getIbankSystemDate());
        writer.addEncodedAttribute("docId", component.getDocId());
        writer.addEncodedAttribute("key1", component.getKey1());
        writer.addEncodedAttribute("signerName1", component.getSignerName1());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("signerName2", component.getSignerName2());
        writer.addEncodedAttribute("key3", component.getKey3());
        writer.addEncodedAttribute("signerName3", component.getSignerName3());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
        writer.addEncodedAttribute("currentTime", component.getCurrentTime());
        // Validity bounds are written as from/to pairs per slot, slot 1 through 3.
        writer.addEncodedAttribute("validityFrom1", component.getValidityFrom1());
        writer.addEncodedAttribute("validityTo1", component.getValidityTo1());
        writer.addEncodedAttribute("validityFrom2", component.getValidityFrom2());
        writer.addEncodedAttribute("validityTo2", component.getValidityTo2());
        writer.addEncodedAttribute("validityFrom3", component.getValidityFrom3());
        writer.addEncodedAttribute("validityTo3", component.getValidityTo3());
        // Code and employee id attributes follow, grouped by kind rather than by slot.
        writer.addEncodedAttribute("code1", component.getCode1());
        writer.addEncodedAttribute("code2", component.getCode2());
        writer.addEncodedAttribute("code3", component.getCode3());
        writer.addEncodedAttribute("empId1", component.getEmpId1());
        writer.addEncodedAttribute("empId2", component.getEmpId2());
        writer.addEncodedAttribute("empId3", component.getEmpId3());
    }
}
