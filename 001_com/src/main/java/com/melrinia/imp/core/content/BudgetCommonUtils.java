/*
 * Looks up budget sections and budget codes through IReferenceSource, each time building an
 * InfFilter of field-value conditions for the named reference.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.source.IReferenceSource;

/**
 * Поиск разрезов бюджета (справочник budget_codes_sections) и статей (справочник budget_codes).
 * Ненайденная запись возвращается пустой.
 */
public final class BudgetCommonUtils {

    private static final String SECTIONS_REF = "budget_codes_sections";
    private static final String CODES_REF = "budget_codes";

    private BudgetCommonUtils() {
    }

    public static InfTopic getDefaultSection(IReferenceSource referenceSource) {
        // The default section is the one whose IS_DEFAULT field is "1".
        return referenceSource.getReferenceTopic(SECTIONS_REF, new InfFilter("IS_DEFAULT", "1"));
    }

    public static InfTopic getSectionRefByName(IReferenceSource referenceSource, String name) {
        return referenceSource.getReferenceTopic(SECTIONS_REF, new InfFilter("NAME", name));
    }

    public static InfTopic getBudgetCode(IReferenceSource referenceSource, String sectionId, String refId, String code) {
        // All three conditions go into one filter, and each chained set call adds one of them.
        return referenceSource.getReferenceTopic(CODES_REF, new InfFilter("SECTION_ID", sectionId)
                .set("REF_ID", refId)
                .set("CODE", code));
    }
}
