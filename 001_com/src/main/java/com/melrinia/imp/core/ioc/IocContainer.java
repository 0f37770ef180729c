package com.melrinia.imp.core.ioc;

import com.melrinia.imp.core.exception.ImportCoreException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Контейнер объектов импорта. Объекты ищутся по типу (класс, его суперклассы и интерфейсы) или по
 * имени, сначала в самом контейнере, затем в родительском. Недостающие {@link Bean} создаются и
 * сохраняются в том контейнере, который их запросил.
 */
public class IocContainer {

    private final IocContainer parent;
    private final Map<Class<?>, Object> typed = new HashMap<>();
    private final Map<String, Object> named = new HashMap<>();

    public IocContainer() {
        this(null);
    }

    public IocContainer(IocContainer parent) {
        this.parent = parent;
    }

    /**
     * Регистрирует объект под его классом, всеми суперклассами и интерфейсами. Уже
     * зарегистрированный в этом контейнере тип заменяется.
     */
    public void init(Object instance) {
        Deque<Class<?>> types = new ArrayDeque<>();
        types.add(instance.getClass());
        while (!types.isEmpty()) {
            Class<?> type = types.poll();
            if (type == Object.class) {
                continue;
            }
            typed.put(type, instance);
            if (type.getSuperclass() != null) {
                types.add(type.getSuperclass());
            }
            for (Class<?> i : type.getInterfaces()) {
                types.add(i);
            }
        }
    }

    public void init(String name, Object value) {
        named.put(name, value);
    }

    public Object get(String name) {
        if (named.containsKey(name)) {
            return named.get(name);
        }
        return parent != null ? parent.get(name) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        T result = find(type);
        if (result == null) {
            if (type.getAnnotation(Bean.class) == null) {
                throw new ImportCoreException("Не найден объект типа " + type.getName());
            }
            result = create(type);
            typed.put(type, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T find(Class<T> type) {
        Object value = typed.get(type);
        if (value == null && parent != null) {
            value = parent.find(type);
        }
        return (T) value;
    }

    /**
     * Создает объект через первый конструктор, все параметры которого можно получить из
     * контейнера.
     */
    public <T> T create(Class<T> type) {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            Object[] args;
            try {
                args = resolve(constructor.getParameters());
            } catch (ImportCoreException e) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(args));
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            } catch (ReflectiveOperationException e) {
                throw new ImportCoreException("Ошибка создания объекта " + type.getName(), e);
            }
        }
        throw new ImportCoreException("Отсутствует конструктор объекта " + type.getName());
    }

    /**
     * Вызывает метод, подставляя параметры из контейнера.
     */
    public Object invoke(Object target, Method method) {
        try {
            method.setAccessible(true);
            return method.invoke(target, resolve(method.getParameters()));
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (IllegalAccessException e) {
            throw new ImportCoreException("Ошибка вызова метода " + method.getName(), e);
        }
    }

    private Object[] resolve(Parameter[] parameters) {
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Inject inject = parameters[i].getAnnotation(Inject.class);
            if (inject != null && !inject.value().isEmpty()) {
                args[i] = get(inject.value());
            } else {
                args[i] = get(parameters[i].getType());
            }
        }
        return args;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new ImportCoreException(String.valueOf(cause.getMessage()), cause);
    }
}
