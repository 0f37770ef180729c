/*
 * Runs an update script step by step: each action element becomes an ActionContext, its class is
 * instantiated by name and given the context plus this flow, through which the step reaches the
 * shared AppStore and log. Steps run strictly in document order, and each one is logged before and
 * after it runs. An AR_ERROR result or any exception ends the whole run, so the results of earlier
 * steps are not returned in that case.
 */
package com.melrinia.sinker.update.action;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.util.log.TraceLog;
import com.melrinia.util.xml.XMLElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Выполняет сценарий обновления по порядку: &lt;actions&gt;&lt;action class="..." атрибуты/&gt;...&lt;/actions&gt;.
 * Атрибуты элемента, кроме class, доступны шагу через {@link ActionContext#getAttr(String)}.
 * Ошибка шага (исключение или AR_ERROR) останавливает сценарий.
 */
public class ActionFlow {

    private final AppStore appStore;
    private final TraceLog log;

    public ActionFlow(AppStore appStore, TraceLog log) {
        this.appStore = appStore;
        this.log = log;
    }

    public AppStore getAppStore() {
        return appStore;
    }

    public TraceLog getLog() {
        return log;
    }

    public List<ActionResult> run(XMLElement script) throws Exception {
        List<ActionResult> results = new ArrayList<>();
        Enumeration<XMLElement> actions = script.getNodes("action");
        while (actions.hasMoreElements()) {
            XMLElement action = actions.nextElement();
            Map<String, String> attrs = new LinkedHashMap<>();
            Enumeration<String> names = action.enumerateAttributeNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // The class attribute names the step to run, so it is left out of what the step
                // sees; for example, class="X" dir="tmp" yields the attributes {dir=tmp}.
                if (!"class".equals(name)) {
                    attrs.put(name, action.getStringAttribute(name));
                }
            }
            results.add(run(new ActionContext(action.getStringAttribute("class"), attrs)));
        }
        return results;
    }

    public ActionResult run(ActionContext context) throws Exception {
        String className = context.getActionClass();
        if (className == null) {
            throw new IllegalArgumentException("Не указан класс шага обновления");
        }
        log.write("Шаг обновления " + className + " " + context.getAttrs());
        // Needs a no-argument constructor reachable through reflection and a class implementing
        // IAction; otherwise the reflection call or the cast throws.
        IAction action = (IAction) Class.forName(className).getDeclaredConstructor().newInstance();
        ActionResult result = action.doWork(context, this);
        log.write("Шаг обновления " + className + ": " + result);
        // AR_ERROR is turned into an exception, so run(script) stops at this step; AR_OK and
        // AR_CANCEL both let the script continue.
        if (result.getState() == ActionResultState.AR_ERROR) {
            if (result.getError() != null) {
                log.write(result.getError());
            }
            throw new Exception(result.getMessage(), result.getError());
        }
        return result;
    }
}
