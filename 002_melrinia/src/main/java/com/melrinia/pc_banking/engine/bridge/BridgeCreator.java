/*
 * Wraps objects of Bridge-annotated classes so that JavaScript can call their
 * BridgeMethod-annotated methods by name without blocking. A call gets an id from a shared counter
 * and turns the JavaScript array into arguments. It then runs the method by reflection, either on
 * the JavaFX thread or on a pool of seven threads, and stores a Result under that id in a static
 * map. The caller polls hasResult, then reads getError and getData, which remove the entry.
 * Because the counter and map are static, ids are unique across all wrappers.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.IExecution;
import com.melrinia.pc_banking.engine.NamedThreadFactory;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.services.rest.ServiceResponse;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.web.protocol.Response;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import netscape.javascript.JSObject;

public class BridgeCreator {

    /**
     * Starts at 1 and is shared by every wrapper, so two bridges never store results under the
     * same key.
     */
    private final static AtomicLong REQUEST_ID_GENERATOR = new AtomicLong(1L);
    /**
     * At most seven non-platform calls run at once; further tasks wait in the pool's queue.
     */
    private final static ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(7,
            new NamedThreadFactory("bridge-thread", Executors.defaultThreadFactory()));
    /**
     * Written from pool threads or the JavaFX thread and read by the JavaScript caller, hence a
     * concurrent map.
     */
    private final static Map<String, Result> RESULT_MAP = new ConcurrentHashMap<>();

    private BridgeCreator() {

    }

    /**
     * Завершение работы.
     */
    public static void shutdown() {
        // Queued tasks still run, but any later call to a non-platform method is rejected by the
        // stopped pool; clearing the map drops results that were never read.
        EXECUTOR_SERVICE.shutdown();
        RESULT_MAP.clear();
    }

    /**
     * Создание обертки над классом, в котором определены нативные методы отмеченные аннотацией.
     *
     * @param bridge Класс с нативными методами.
     * @return IExecution - обертка над классом с нативными методами.
     */
    public static IExecution create(Object bridge) {
        // An object that is already an IExecution is returned unchanged, without any annotation
        // check.
        if (bridge instanceof IExecution) return (IExecution) bridge;

        Class<?> clazz = bridge.getClass();

        if (clazz.isAnnotationPresent(Bridge.class)) {
            return new BridgeExecution(bridge, getCallParamMap(clazz));
        }

        throw new IllegalArgumentException("Класс " + clazz.getName() + " не является анотированным бриджем");
    }

    /**
     * Получение информации об аннотированных методах java-бриджа.
     *
     * @param clazz Класс.
     * @return Информация об аннотированных методах java-бриджа.
     */
    private static Map<String, CallParam> getCallParamMap(Class<?> clazz) {
        Map<String, CallParam> callParamMap = new HashMap<>();

        // Only methods declared in the class itself are scanned, not inherited ones; the key is
        // the bare name, so of two overloads only one stays in the map.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(BridgeMethod.class)) {
                BridgeMethod annotation = method.getAnnotation(BridgeMethod.class);
                callParamMap.put(method.getName(), new CallParam(method, annotation.muteError(), annotation.platformThread()));
            }
        }
        return callParamMap;
    }

    /**
     * Создание задания по java-бриджу.
     *
     * @param bridgeExecution Обертка над java-бриджом.
     * @param requestId       Идентификатор запроса.
     * @param bridge          Java-бридж.
     * @param callParam       Информация о методе java-бриджа.
     * @param params          Входные параметры.
     * @return Задание.
     */
    private static Runnable createTask(BridgeExecution bridgeExecution, String requestId, Object bridge, CallParam callParam, Object[] params) {
        // The result is stored on both success and failure, so the poller gets an entry either
        // way.
        return () -> {
            Result result = new Result();

            try {
                // The return value is converted before storing; if the conversion throws, it is
                // stored as the error instead.
                result.data = prepareData(callParam.method.invoke(bridge, params));

                bridgeExecution.setResult(requestId, result);
            } catch (Throwable te) { 
                Throwable e = te; 
		// Reflection wraps exceptions thrown by the bridge method in InvocationTargetException;
		// unwrapping it stores the method's own exception.
		if (te instanceof InvocationTargetException) {
		    e = ((InvocationTargetException) te).getTargetException();
		}
                // muteError only turns off printing and logging; the error is still stored for the
                // caller.
                if (!callParam.muteError) {
                    e.printStackTrace();
                    Handler.writeLog(e);
                }

                result.error = e;
                bridgeExecution.setResult(requestId, result);
            }
        };
    }

    /**
     * Приведение результата работы метода к нужному формату.
     *
     * @param data Резульат работы метода.
     * @return Результат работы метода, приведенный к нужному формату.
     */
    private static Object prepareData(Object data) {
        // Maps, collections and the three response types become JSON strings through OfflineUtils;
        // any other value, including null, is returned unchanged.
        if (data instanceof Map || data instanceof Collection || data instanceof Response
                || data instanceof ServerResponse || data instanceof ServiceResponse) {
            return OfflineUtils.formatToJson(data);
        }

        return data;
    }

    /**
     * Получение массива объектов в качестве входных параметров.
     *
     * @param jsObject Входные параметры в виде JS-объекта.
     * @return Массив объектов.
     */
    private static Object[] getParams(JSObject jsObject) {
        // With null arguments, Method.invoke works only for a method with no parameters.
        if (jsObject == null) return null;

        // Reads the JavaScript array's length and copies each slot; for example, [a, b] gives
        // length 2 and slots 0 and 1.
        int length = (int) jsObject.getMember("length");

        Object[] params = new Object[length];

        for (int i = 0; i < length; i++) {
            params[i] = jsObject.getSlot(i);
        }

        return params;
    }

    /**
     * Реализация IExecution.
     */
    public static class BridgeExecution implements IExecution {

        private final Object bridge;
        private final Map<String, CallParam> callParamMap;

        BridgeExecution(Object bridge, Map<String, CallParam> callParamMap) {
            this.bridge = bridge;
            this.callParamMap = callParamMap;
        }

        @Override
        public void shutdown() {

        }

        public String call(String methodName, JSObject jsParams) {
            // The id is taken before the method lookup, so an unknown method name still uses up a
            // number.
            String requestId = String.valueOf(REQUEST_ID_GENERATOR.getAndIncrement());
            CallParam callParam = callParamMap.get(methodName);

            // An unknown name fails at once in the caller's thread, and no task is queued.
            if (callParam == null)
                throw new IllegalArgumentException(MessageFormat.format("Метод {0} не поддерживается", methodName));

            Object[] params = getParams(jsParams);
            Runnable task = createTask(this, requestId, bridge, callParam, params);

            // platformThread methods are queued on the JavaFX application thread; all others go to
            // the shared pool.
            if (callParam.platformThread) {
                Platform.runLater(task);
            } else {
                EXECUTOR_SERVICE.execute(task);
            }

            // Returned before the task runs; the caller polls with this id.
            return requestId;
        }

        /**
         * True once the task has stored either data or an error.
         */
        public boolean hasResult(String requestId) {
            Result result = RESULT_MAP.get(requestId);
            if (result != null) return true;

            return false;
        }

        /**
         * An error entry is removed here, but a successful entry is kept for getData; for example,
         * after a failure getError returns the exception and a later getData returns null.
         */
        public Throwable getError(String requestId) {
            if (!hasResult(requestId)) return null;

            Throwable error = RESULT_MAP.get(requestId).error;
            if (error != null) RESULT_MAP.remove(requestId);

            return error;
        }

        public Object getData(String requestId) {
            if (!hasResult(requestId)) return null;

            // Removes the entry, so a second read of the same id returns null.
            Result result = RESULT_MAP.remove(requestId);
            return result.data;
        }

        void setResult(String requestId, Result result) {
            RESULT_MAP.put(requestId, result);
        }
    }

    /**
     * Информация о java-методе.
     */
    static class CallParam {

        private final Method method;
        private final boolean muteError;
        private final boolean platformThread;

        CallParam(Method method, boolean muteError, boolean platformThread) {
            this.method = method;
            this.muteError = muteError;
            this.platformThread = platformThread;
        }
    }

    /**
     * Обертка над результатом работы java-метода.
     */
    static class Result {

        /**
         * After success data holds the converted value, which may be null; after failure only
         * error is set.
         */
        private Object data;
        private Throwable error;

        private Result() {

        }
    }
}
