/*
 * Mutable bean that carries a type string, a field-to-value map and an array of field names, each
 * set and read through its own accessor. The code does not tie the array's entries to the map's
 * keys. Both the map and the array are stored and returned by reference.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

public class ThesaurusExportData {
    private String thesaurusType;
    private Map<String, String> fieldValues;
    private String[] sortedFields;

    public Map<String,String> getFieldValues() {
    	return fieldValues;
    }

    public void setFieldValues(Map<String, String> fieldValues) {
    	this.fieldValues = fieldValues;
    }

    public String[] getSortedFields() {
    	return sortedFields;
    }

    public void setSortedFields(String[] sortedFields) {
    	this.sortedFields = sortedFields;
    }

    public String getThesaurusType() {
        return thesaurusType;
    }

    public void setThesaurusType(String thesaurusType) {
        this.thesaurusType = thesaurusType;
    }
}
