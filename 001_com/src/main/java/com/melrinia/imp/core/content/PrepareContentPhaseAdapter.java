/*
 * Reflects over one handler class once, at construction, and caches what it finds: @Phase methods
 * keyed by phase with their strategy, @Fields methods keyed by list type, and the contents of
 * static @Fields fields. Later calls use only these caches. applyPhase and getFieldsFromMethod
 * take the handler instance from the document's IocContainer, or pass null for static methods, and
 * let the container invoke the method. Only members declared on the class itself are seen, not
 * inherited ones, and the supported-phase set is kept apart from the phases actually found.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.ioc.IocContainer;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Описание фаз и списков полей одного обработчика (@Phase-методы, @Fields-поля и методы, в том
 * числе закрытые). Экземпляр обработчика берется из контейнера документа.
 */
public class PrepareContentPhaseAdapter {

    private final Class<?> handlerClass;
    private final Set<PrepareContentPhase> supportedPhases;
    private final Map<PrepareContentPhase, Method> phases = new EnumMap<>(PrepareContentPhase.class);
    private final Map<PrepareContentPhase, PrepareContentPhaseStrategy> strategies = new EnumMap<>(PrepareContentPhase.class);
    private final Map<FieldsType, Collection<String>> staticFields = new EnumMap<>(FieldsType.class);
    private final Map<FieldsType, Method> fieldMethods = new EnumMap<>(FieldsType.class);

    public PrepareContentPhaseAdapter(Class<?> handlerClass) {
        // With no explicit set, every phase counts as supported.
        this(handlerClass, EnumSet.allOf(PrepareContentPhase.class));
    }

    public PrepareContentPhaseAdapter(Class<?> handlerClass, Set<PrepareContentPhase> supportedPhases) {
        this.handlerClass = handlerClass;
        this.supportedPhases = supportedPhases;
        for (Method method : handlerClass.getDeclaredMethods()) {
            Phase phase = method.getAnnotation(Phase.class);
            if (phase != null) {
                // The annotation's phase attribute wins unless it holds the default
                // PREPARE_CONTENT_PHASE, in which case value is used. When two methods map to the
                // same phase, the one met later in getDeclaredMethods order replaces the earlier
                // one, and the JDK does not specify that order.
                PrepareContentPhase p = phase.phase() != PrepareContentPhase.PREPARE_CONTENT_PHASE ? phase.phase() : phase.value();
                phases.put(p, method);
                strategies.put(p, phase.strategy());
            }
            Fields fields = method.getAnnotation(Fields.class);
            if (fields != null) {
                fieldMethods.put(fields.value(), method);
            }
        }
        for (Field field : handlerClass.getDeclaredFields()) {
            Fields fields = field.getAnnotation(Fields.class);
            // Non-static @Fields fields are skipped; static ones are read once here, so later
            // changes to the field do not reach getFields.
            if (fields != null && Modifier.isStatic(field.getModifiers())) {
                staticFields.put(fields.value(), readStaticList(field));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> readStaticList(Field field) {
        try {
            // Opening access lets private static lists be read; a null field yields an empty list,
            // and any other value is copied into a new ArrayList.
            field.setAccessible(true);
            Object value = field.get(null);
            return value == null ? Collections.emptyList() : new ArrayList<>((Collection<String>) value);
        } catch (IllegalAccessException e) {
            throw new ImportCoreException("Ошибка чтения списка полей " + field.getName(), e);
        }
    }

    public Class<?> getHandlerClass() {
        return handlerClass;
    }

    public boolean isPhaseSupported(PrepareContentPhase phase) {
        return supportedPhases.contains(phase);
    }

    public boolean hasPhase(PrepareContentPhase phase) {
        return phases.containsKey(phase);
    }

    public PrepareContentPhaseStrategy getPhaseStrategy(PrepareContentPhase phase) {
        return strategies.get(phase);
    }

    /**
     * Фаза-переключатель должна возвращать boolean.
     */
    public boolean isPhaseEnabler(PrepareContentPhase phase) {
        Method method = phases.get(phase);
        // Both primitive boolean and Boolean return types count; the check uses the method
        // signature and does not call the method.
        return method != null && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class);
    }

    /**
     * Выполняет фазу. Результат метода, возвращающего boolean, передается вызывающему; для
     * остальных методов возвращается true.
     */
    public boolean applyPhase(PrepareContentPhase phase, IocContainer container) {
        Method method = phases.get(phase);
        if (method == null) {
            return true;
        }
        // Static phase methods need no instance; otherwise the instance is fetched from the
        // container on every call.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : container.get(handlerClass);
        Object result = container.invoke(target, method);
        // Only a Boolean false result reports false; a missing method, a void or non-Boolean
        // result, or true all count as success.
        return !(result instanceof Boolean) || (Boolean) result;
    }

    public boolean hasFields(FieldsType fieldsType) {
        return staticFields.containsKey(fieldsType);
    }

    public Collection<String> getFields(FieldsType fieldsType, IocContainer container) {
        Collection<String> fields = staticFields.get(fieldsType);
        // Lists come from static fields captured at construction; a type without such a field
        // gives an empty list.
        return fields == null ? Collections.emptyList() : fields;
    }

    public boolean hasFieldMethod(FieldsType fieldsType) {
        return fieldMethods.containsKey(fieldsType);
    }

    /**
     * Метод, вернувший null, дает пустой список.
     */
    @SuppressWarnings("unchecked")
    public Collection<String> getFieldsFromMethod(FieldsType fieldsType, IocContainer container) {
        Method method = fieldMethods.get(fieldsType);
        if (method == null) {
            return Collections.emptyList();
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : container.get(handlerClass);
        Object result = container.invoke(target, method);
        // A non-null result is cast unchecked to a collection of strings.
        return result == null ? Collections.emptyList() : (Collection<String>) result;
    }
}
