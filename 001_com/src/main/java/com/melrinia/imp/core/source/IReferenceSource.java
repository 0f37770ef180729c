/*
 * Gives access to reference books and thesauri by name. The default methods narrow a reference
 * with an InfFilter and read one field of the first matching topic, so callers get a string or
 * null instead of handling missing records.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfFilter;
import com.melrinia.imp.core.content.InfReference;
import com.melrinia.imp.core.content.InfTopic;

import java.util.Collection;

/**
 * Справочники и тезаурусы.
 */
public interface IReferenceSource {

    InfReference getReference(String refName);

    default InfReference getReference(String refName, InfFilter filter) {
        // getReference has to return a reference here, since select is called on its result.
        return getReference(refName).select(filter);
    }

    /**
     * Первая запись, удовлетворяющая фильтру, или пустая запись.
     */
    default InfTopic getReferenceTopic(String refName, InfFilter filter) {
        InfTopic topic = getReference(refName).find(filter);
        // A missing record turns into an empty InfTopic, so getReferenceTopicField can call get
        // without a null check.
        return topic == null ? new InfTopic() : topic;
    }

    default String getReferenceTopicField(String refName, InfFilter filter, String resultField) {
        // Null is passed as the default, so a missing record or a missing field both give null.
        return getReferenceTopic(refName, filter).get(resultField, null);
    }

    default String getReferenceTopicField(String refName, String keyField, String keyValue, String resultField) {
        return getReferenceTopicField(refName, new InfFilter(keyField, keyValue), resultField);
    }

    Collection<InfTopic> getThesaurus(String entity, String refName);

    /**
     * Значение поля resultField первой записи тезауруса, у которой keyField равно value.
     */
    default String findTopicFromThesaurus(String entity, String refName, String resultField, String keyField, String value) {
        InfFilter filter = new InfFilter(keyField, value);
        // Scans the thesaurus in its iteration order; the first match wins, even when later topics
        // also match.
        for (InfTopic topic : getThesaurus(entity, refName)) {
            if (filter.matches(topic)) {
                return topic.get(resultField, null);
            }
        }
        // No match, or an empty thesaurus, gives null.
        return null;
    }

    /**
     * Виды платежа (поля "type" и "code").
     */
    Iterable<InfTopic> getPaymentTypesRef();
}
