/*
 * Adapts one IdCard into per-field lookups. The constructor copies eight of the card's values into
 * a map keyed by IdCardField. Later calls read values from that map, names from an
 * IdCardFieldsManager, and descriptions through Messages keyed by that name. The values are
 * captured once as strings, so changes made to the IdCard after construction are not seen here.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks.provider;

import com.melrinia.sinker.services.impl.id_cards.common_checks.IdCardField;
import com.melrinia.sinker.services.impl.id_cards.common_checks.IdCardFieldsManager;
import com.melrinia.sinker.services.impl.id_cards.common_checks.model.IdCard;
import com.melrinia.sinker.util.Messages;

import java.util.HashMap;
import java.util.Map;

public class IdCardFieldsProvider implements IIdCardFieldsProvider {

    /**
     * Holds the snapshot taken at construction; a field with no entry, or whose getter gave null,
     * yields null from getValue.
     */
    private final Map<IdCardField, String> fieldToValueMap = new HashMap<>();
    private final IdCardFieldsManager idCardFieldsManager;

    public IdCardFieldsProvider(IdCard idCard) {
        // Runs before the manager is assigned, which works only because addIdCardValues never
        // touches idCardFieldsManager; a null idCard fails here with NullPointerException.
        this.addIdCardValues(idCard);
        this.idCardFieldsManager = new IdCardFieldsManager();
    }

    @Override
    public String getFieldName(IdCardField idCardField) {
        return idCardFieldsManager.getFieldName(idCardField);
    }

    @Override
    public String getValue(IdCardField idCardField) {
        return fieldToValueMap.get(idCardField);
    }

    @Override
    public String getFieldDesc(IdCardField idCardField) {
        // Two-step lookup: the name returned by the manager is the key passed to Messages, so
        // changing a field's name also changes which message is looked up.
        return Messages.get(getFieldName(idCardField));
    }

    private void addIdCardValues(IdCard idCard) {
        fieldToValueMap.put(IdCardField.TYPE, idCard.getType());
        fieldToValueMap.put(IdCardField.OTHER, idCard.getOther());
        fieldToValueMap.put(IdCardField.SERIAL, idCard.getSerial());
        fieldToValueMap.put(IdCardField.NUMBER, idCard.getNumber());
        fieldToValueMap.put(IdCardField.ISSUER, idCard.getIssuer());
        fieldToValueMap.put(IdCardField.ISSUE_DATE, idCard.getIssueDate());
        fieldToValueMap.put(IdCardField.CODE_SUBDIVISION, idCard.getCodeSubdivision());
        fieldToValueMap.put(IdCardField.DATE_DOC, idCard.getDocDate());

    }

}
