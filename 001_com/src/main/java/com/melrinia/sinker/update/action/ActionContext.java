/*
 * Carries one update step from a script: the class to run and the remaining attributes, which the
 * step reads through getAttr or getAttrs.
 */
package com.melrinia.sinker.update.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Параметры шага из сценария обновления: атрибуты его элемента action.
 */
public class ActionContext {

    private final String actionClass;
    private final Map<String, String> attrs;

    public ActionContext(String actionClass, Map<String, String> attrs) {
        this.actionClass = actionClass;
        // The copy keeps insertion order and detaches the step from the caller's map; a null map
        // throws here.
        this.attrs = new LinkedHashMap<>(attrs);
    }

    public String getActionClass() {
        return actionClass;
    }

    public String getAttr(String name) {
        return attrs.get(name);
    }

    public Map<String, String> getAttrs() {
        return Collections.unmodifiableMap(attrs);
    }
}
