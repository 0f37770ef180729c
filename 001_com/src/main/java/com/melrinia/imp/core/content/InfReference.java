/*
 * List of reference records searched with InfFilter: find scans in list order and stops at the
 * first match, while select copies every match into a new list.
 */
package com.melrinia.imp.core.content;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Записи справочника.
 */
public class InfReference extends ArrayList<InfTopic> {

    public InfReference() {
    }

    public InfReference(Collection<InfTopic> topics) {
        super(topics);
    }

    /**
     * Первая запись, удовлетворяющая фильтру, или null.
     */
    public InfTopic find(InfFilter filter) {
        for (InfTopic topic : this) {
            if (filter.matches(topic)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when nothing matches; the topics in it are the same
     * objects as in this list, so editing one changes both.
     */
    public InfReference select(InfFilter filter) {
        InfReference result = new InfReference();
        for (InfTopic topic : this) {
            if (filter.matches(topic)) {
                result.add(topic);
            }
        }
        return result;
    }
}
