/*
 * Contract for looking up, per IdCardField, a field's name, its value from some document and its
 * description text.
 */
package com.melrinia.sinker.services.impl.id_cards.common_checks.provider;

import com.melrinia.sinker.services.impl.id_cards.common_checks.IdCardField;

public interface IIdCardFieldsProvider {

    String getFieldName(IdCardField field);

    String getValue(IdCardField field);

    String getFieldDesc(IdCardField field);

}
