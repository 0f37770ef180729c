/*
 * Dispatches an HTTP method and URL to an annotated service method and returns its result. process
 * splits the URL and findRoute picks the best Route from a table built once by scanning the class
 * path. bindArguments fills each parameter from context, path, query, a bean or the body, and
 * validateArguments enforces NotNull, NotEmpty and Valid. A fresh service instance is then
 * invoked. The route table is the only shared state: a volatile list filled under the class lock
 * and never changed afterwards.
 */
package com.melrinia.sinker.services.rest;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Вызов методов REST-сервисов по HTTP-методу и пути.
 * <p>
 * Сервисы - классы пакета com.melrinia.sinker.services, реализующие IService и отмеченные Path;
 * они находятся один раз при первом обращении. Путь метода = Path класса + Path метода; сегмент
 * {имя} совпадает с любым непустым сегментом, литеральный сегмент имеет приоритет над шаблоном.
 */
public class ServiceProcessor {

    /**
     * Looked up as a resource directory, so classes in subpackages are found too, in jars and in
     * directories.
     */
    private static final String SERVICES_PACKAGE = "com.melrinia.sinker.services";

    /**
     * Null until the first request, then an unmodifiable list that is never replaced.
     */
    private static volatile List<Route> routes;

    public ServiceProcessor() {
    }

    /**
     * @return результат метода сервиса (для void - null)
     */
    public Object process(ServiceRequest request) throws IOException {
        String[] segments = split(request.getUrl());
        Match match = findRoute(request.getHttpMethod(), segments);
        // No route with this HTTP method, segment count and matching literals; nothing is logged
        // for it.
        if (match == null) {
            throw new ServiceProcessingException("Сервис не найден: " + request.getHttpMethod() + " " + request.getUrl(), null);
        }
        Route route = match.route;
        ServiceLogger logger = new ServiceLogger(route.service.getSimpleName() + "." + route.method.getName(),
                route.method.getAnnotation(ServiceMessage.class));
        logger.start();
        try {
            Object[] args = bindArguments(route.method, match.pathParams, request, logger);
            validateArguments(route.method, args);
            // A new instance per call, through the no-argument constructor, even a private one.
            Constructor<?> constructor = route.service.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object service = constructor.newInstance();
            // For a void method invoke returns null, which process passes on.
            return route.method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Only exceptions thrown by the service are logged here. Binding and validation errors
            // are ServiceProcessingException, a RuntimeException, so they pass through uncaught.
            Throwable cause = e.getTargetException();
            logger.error(String.valueOf(cause.getMessage()));
            Handler.writeLog(cause);
            // IOException and unchecked exceptions keep their type for the caller; only other
            // checked exceptions are wrapped.
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ServiceProcessingException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            // The failure lies in the reflection itself, e.g. a missing or abstract constructor,
            // not in service code.
            throw new ServiceProcessingException("Ошибка вызова сервиса " + route.service.getName() + ": " + e.getMessage(), e);
        }
    }

    // ----------------------------------------------------------------- маршрутизация

    private static String[] split(String path) {
        // Empty pieces are dropped and null gives an empty array, so "/a//b/" becomes [a, b].
        List<String> result = new ArrayList<>();
        if (path != null) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    private static Match findRoute(String httpMethod, String[] segments) throws UnsupportedEncodingException {
        // Every route is tried. A later match replaces the kept one only if it is more specific,
        // so among equally specific routes the first found wins.
        Match best = null;
        for (Route route : getRoutes()) {
            // Templates never span or skip segments, so only routes with exactly as many segments
            // can match. Equal lengths are also what isMoreSpecificThan relies on.
            if (!route.httpMethod.equalsIgnoreCase(httpMethod) || route.segments.length != segments.length) {
                continue;
            }
            // A fresh map per route keeps values from a route that fails later in the loop out of
            // another match.
            Map<String, String> params = new HashMap<>();
            boolean matches = true;
            for (int i = 0; i < segments.length && matches; i++) {
                String template = route.segments[i];
                if (isTemplate(template)) {
                    // A template takes any segment, since split never yields empty ones. Its name
                    // is the text inside the braces, so {id} against "a%20b" stores id = "a b".
                    params.put(template.substring(1, template.length() - 1), decode(segments[i]));
                } else {
                    // Literals compare the raw, undecoded text, case-sensitively.
                    matches = template.equals(segments[i]);
                }
            }
            if (matches && (best == null || route.isMoreSpecificThan(best.route))) {
                best = new Match(route, params);
            }
        }
        return best;
    }

    private static boolean isTemplate(String segment) {
        // Only a whole segment in braces is a template; "x{id}" is a literal.
        return segment.startsWith("{") && segment.endsWith("}");
    }

    private static String decode(String segment) throws UnsupportedEncodingException {
        // URLDecoder turns "+" into a space; escaping it first keeps a literal plus, so "a+b"
        // becomes "a%2Bb" and decodes back to "a+b".
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    private static List<Route> getRoutes() {
        // The unlocked read of the volatile field covers the usual case; the second read under the
        // lock keeps two first requests from scanning twice.
        List<Route> result = routes;
        if (result == null) {
            synchronized (ServiceProcessor.class) {
                result = routes;
                if (result == null) {
                    result = Collections.unmodifiableList(findRoutes());
                    routes = result;
                }
            }
        }
        return result;
    }

    private static List<Route> findRoutes() {
        List<Route> result = new ArrayList<>();
        for (Class<?> cls : findServiceClasses()) {
            // findServiceClasses admits only classes carrying Path, so this annotation is present.
            String classPath = cls.getAnnotation(Path.class).value();
            // getMethods returns public methods, inherited ones included; only those can become
            // routes.
            for (Method method : cls.getMethods()) {
                // A method with several of these annotations gets one route, preferring GET, then
                // POST, then DELETE.
                String httpMethod = method.isAnnotationPresent(GET.class) ? "GET"
                        : method.isAnnotationPresent(POST.class) ? "POST"
                        : method.isAnnotationPresent(DELETE.class) ? "DELETE" : null;
                if (httpMethod == null) {
                    continue;
                }
                Path methodPath = method.getAnnotation(Path.class);
                // Re-split after joining, so "docs" and "/{id}" give [docs, {id}]; without a
                // method Path the route is the class path alone.
                String path = classPath + "/" + (methodPath == null ? "" : methodPath.value());
                result.add(new Route(httpMethod, split(path), cls, method));
            }
        }
        return result;
    }

    private static List<Class<?>> findServiceClasses() {
        List<Class<?>> result = new ArrayList<>();
        ClassLoader loader = ServiceProcessor.class.getClassLoader();
        String resource = SERVICES_PACKAGE.replace('.', '/');
        List<String> classNames = new ArrayList<>();
        // Failures while listing locations are logged, and whatever names were collected so far
        // are still loaded.
        try {
            Enumeration<URL> urls = loader.getResources(resource);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection) {
                    JarFile jar = ((JarURLConnection) connection).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(resource + "/") && name.endsWith(".class")) {
                            // Drops the six-character ".class" suffix, so
                            // com/melrinia/sinker/services/rest/ServiceProcessor.class becomes
                            // com.melrinia.sinker.services.rest.ServiceProcessor.
                            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    // A directory on disk is walked recursively; locations with any other protocol
                    // are ignored.
                    collectClassNames(new File(url.toURI()), SERVICES_PACKAGE, classNames);
                }
            }
        } catch (Exception e) {
            Handler.writeLog("Ошибка поиска сервисов", e);
        }
        for (String name : classNames) {
            // Names containing '$' are nested or anonymous classes and are never registered.
            if (name.indexOf('$') >= 0) {
                continue;
            }
            try {
                // Loaded without initialization, so a scanned class's static initializers run only
                // when it is actually used.
                Class<?> cls = Class.forName(name, false, loader);
                if (IService.class.isAssignableFrom(cls) && cls.isAnnotationPresent(Path.class)
                        && !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
                    result.add(cls);
                }
            } catch (Throwable e) {
                Handler.writeLog("Класс сервиса " + name + " не загружен", e);
            }
        }
        return result;
    }

    private static void collectClassNames(File dir, String packageName, List<String> classNames) {
        // listFiles gives null for unreadable paths or non-directories; that is treated as empty.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collectClassNames(file, packageName + "." + name, classNames);
            } else if (name.endsWith(".class")) {
                // packageName grows by one directory per level, giving fully qualified names.
                classNames.add(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }

    // ----------------------------------------------------------------- параметры

    private Object[] bindArguments(Method method, Map<String, String> pathParams, ServiceRequest request,
                                   ServiceLogger logger) throws IOException {
        // Each parameter takes the first source that applies: Context, PathParam, QueryParam,
        // BeanParam, otherwise the body. Several unannotated parameters each parse the same body.
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Context context = find(annotations[i], Context.class);
            PathParam pathParam = find(annotations[i], PathParam.class);
            QueryParam queryParam = find(annotations[i], QueryParam.class);
            if (context != null) {
                // A ServiceLogger parameter gets this call's logger whatever the value; any other
                // type gets a DAO named by value.
                args[i] = ServiceLogger.class.equals(classes[i]) ? logger : getDao(context.value());
            } else if (pathParam != null) {
                // Path values are already decoded; null only if no template carries this name.
                args[i] = convert(pathParams.get(pathParam.value()), classes[i]);
            } else if (queryParam != null) {
                args[i] = convert(request.getQueryParams().get(queryParam.value()), classes[i]);
            } else if (find(annotations[i], BeanParam.class) != null) {
                args[i] = makeBean(classes[i], request);
            } else {
                args[i] = parseBody(request.getBody(), types[i], classes[i]);
            }
            // A primitive cannot hold null, so a missing value becomes false or 0. With NotNull it
            // stays null so validateArguments reports that message.
            if (args[i] == null && classes[i].isPrimitive() && find(annotations[i], NotNull.class) == null) {
                args[i] = convert(classes[i] == boolean.class ? "false" : "0", classes[i]);
            }
        }
        return args;
    }

    /**
     * Returns the first annotation of the requested type, or null.
     */
    private static <A extends Annotation> A find(Annotation[] annotations, Class<A> type) {
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }
        return null;
    }

    /**
     * Creates a new DAO on each call. Any name other than these two fails, the default empty value
     * included.
     */
    private static IVelnovioDao getDao(String name) {
        if ("client_dao".equals(name)) {
            if (Handler.getClientDatabase() == null) {
                throw new ServiceProcessingException("База данных клиента не подключена", null);
            }
            return (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
        }
        if ("ibank_dao".equals(name)) {
            return (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getMainDatabase());
        }
        throw new ServiceProcessingException("Неизвестный параметр контекста: " + name, null);
    }

    private static Object parseBody(String body, Type type, Class<?> cls) throws IOException {
        // A blank body gives null, which NotNull and the primitive default then treat as missing.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        // A String parameter takes the body verbatim unless it starts with a quote; a quoted body
        // goes through OfflineUtils.parseObject like other types.
        if (String.class.equals(cls) && !body.trim().startsWith("\"")) {
            return body;
        }
        return OfflineUtils.parseObject(body, type);
    }

    private static Object makeBean(Class<?> cls, ServiceRequest request) throws IOException {
        Map<String, String> formParams = new HashMap<>();
        String body = request.getBody();
        // Only a body starting with "{" is read, as a map; null values are dropped and the rest
        // stringified for convert.
        if (body != null && body.trim().startsWith("{")) {
            Map<?, ?> map = OfflineUtils.parseObject(body, Map.class);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    formParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Field field : getFields(cls)) {
                QueryParam queryParam = field.getAnnotation(QueryParam.class);
                String name = queryParam != null ? queryParam.value() : field.getName();
                // The query string wins over the body; a field found in neither keeps its initial
                // value.
                String value = request.getQueryParams().get(name);
                if (value == null) {
                    value = formParams.get(name);
                }
                if (value != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(value, field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new ServiceProcessingException("Ошибка разбора параметров запроса: " + e.getMessage(), e);
        }
    }

    private static List<Field> getFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // Walks up to but excluding Object, subclass fields first; static and synthetic fields are
        // neither bound nor validated.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type) {
        // Null means absent and passes through; callers decide what absence means.
        if (value == null) {
            return null;
        }
        try {
            // Text is kept unchanged for these two types, even when empty.
            if (String.class.equals(type) || Object.class.equals(type)) {
                return value;
            }
            // For every other type empty means absent, so "?count=" gives null instead of a parse
            // error.
            if (value.isEmpty()) {
                return null;
            }
            if (Long.class.equals(type) || long.class.equals(type)) {
                return Long.valueOf(value);
            }
            if (Integer.class.equals(type) || int.class.equals(type)) {
                return Integer.valueOf(value);
            }
            if (Boolean.class.equals(type) || boolean.class.equals(type)) {
                // Anything but true, 1 or on, ignoring case, is false, so "yes" gives false
                // without an error.
                return "true".equalsIgnoreCase(value) || "1".equals(value) || "on".equalsIgnoreCase(value);
            }
            if (Short.class.equals(type) || short.class.equals(type)) {
                return Short.valueOf(value);
            }
            if (Double.class.equals(type) || double.class.equals(type)) {
                return Double.valueOf(value);
            }
            if (BigDecimal.class.equals(type)) {
                return new BigDecimal(value);
            }
            if (Date.class.equals(type)) {
                return DateUtils.parseDate(value);
            }
            // Enum constants match by name ignoring case; no match throws and is reported like a
            // bad number.
            if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(value)) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException(value);
            }
        } catch (IllegalArgumentException e) {
            throw new ServiceProcessingException("Некорректное значение параметра: " + value, e);
        }
        try {
            // Types not listed above, such as Float, are parsed from the text by
            // OfflineUtils.parseObject.
            return OfflineUtils.parseObject(value, type);
        } catch (IOException e) {
            throw new ServiceProcessingException("Некорректное значение параметра: " + value, e);
        }
    }

    // ----------------------------------------------------------------- проверки

    private static void validateArguments(Method method, Object[] args) {
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            // Valid and BeanParam both switch on field checks of the argument; NotNull and
            // NotEmpty apply to the argument itself.
            validate(args[i], find(annotations[i], NotNull.class), find(annotations[i], NotEmpty.class),
                    find(annotations[i], Valid.class) != null || find(annotations[i], BeanParam.class) != null);
        }
    }

    private static void validate(Object value, NotNull notNull, NotEmpty notEmpty, boolean valid) {
        // NotNull runs first, so a null argument carrying both annotations reports NotNull's
        // message.
        if (notNull != null && value == null) {
            throw new ServiceProcessingException(notNull.message(), null);
        }
        // isEmpty counts null as empty, so NotEmpty alone also rejects null.
        if (notEmpty != null && isEmpty(value)) {
            throw new ServiceProcessingException(notEmpty.message(), null);
        }
        if (!valid || value == null) {
            return;
        }
        // Collections and object arrays are checked per element. A primitive array reaches
        // validateFields, which finds no fields on it.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                validateFields(item);
            }
        } else if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            for (Object item : (Object[]) value) {
                validateFields(item);
            }
        } else {
            validateFields(value);
        }
    }

    private static void validateFields(Object bean) {
        // Maps and classes whose names start with "java." are not descended into, so a Valid
        // String field is checked only by its own NotNull or NotEmpty.
        if (bean == null || bean instanceof Map || bean.getClass().getName().startsWith("java.")) {
            return;
        }
        for (Field field : getFields(bean.getClass())) {
            NotNull notNull = field.getAnnotation(NotNull.class);
            NotEmpty notEmpty = field.getAnnotation(NotEmpty.class);
            boolean valid = field.isAnnotationPresent(Valid.class);
            // Only annotated fields are read; a Valid field recurses through validate, so nesting
            // is checked at any depth.
            if (notNull == null && notEmpty == null && !valid) {
                continue;
            }
            try {
                field.setAccessible(true);
                validate(field.get(bean), notNull, notEmpty, valid);
            } catch (IllegalAccessException e) {
                throw new ServiceProcessingException(e.getMessage(), e);
            }
        }
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, such as a number or a bean, is never empty.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    // ----------------------------------------------------------------- типы

    private static final class Route {
        final String httpMethod;
        /**
         * Route path split into segments; templates keep their braces, e.g. [docs, {id}].
         */
        final String[] segments;
        final Class<?> service;
        final Method method;

        Route(String httpMethod, String[] segments, Class<?> service, Method method) {
            this.httpMethod = httpMethod;
            this.segments = segments;
            this.service = service;
            this.method = method;
        }

        /**
         * Побеждает маршрут, у которого раньше встречается литерал там, где у другого шаблон.
         */
        boolean isMoreSpecificThan(Route other) {
            // For example, [docs, new] against [docs, {id}] differs at index 1 where the other is
            // the template, so it returns true. The reverse gives false, and routes differing
            // nowhere give false, so the earlier route stays.
            for (int i = 0; i < segments.length; i++) {
                boolean template = isTemplate(segments[i]);
                boolean otherTemplate = isTemplate(other.segments[i]);
                if (template != otherTemplate) {
                    return otherTemplate;
                }
            }
            return false;
        }
    }

    /**
     * A chosen route with the decoded template values, keyed by the name without braces.
     */
    private static final class Match {
        final Route route;
        final Map<String, String> pathParams;

        Match(Route route, Map<String, String> pathParams) {
            this.route = route;
            this.pathParams = pathParams;
        }
    }

    /**
     * Ошибка вызова сервиса; текст уходит странице как есть.
     */
    static final class ServiceProcessingException extends RuntimeException {
        ServiceProcessingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
