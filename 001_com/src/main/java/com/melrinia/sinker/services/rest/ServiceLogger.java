/*
 * Writes the log lines of one service call, each prefixed "[name]" with the name given at
 * construction. ServiceProcessor creates one per call with the method's ServiceMessage, which may
 * be null. Without it, start writes only the prefix, params and result write nothing, and message
 * and error still write.
 */
package com.melrinia.sinker.services.rest;

import com.melrinia.sinker.Handler;

import java.text.MessageFormat;

/**
 * Журнал одного вызова метода сервиса. Параметры и результат подставляются в шаблоны
 * params/result аннотации ServiceMessage.
 */
public class ServiceLogger {

    private final String serviceName;
    private final ServiceMessage serviceMessage;

    public ServiceLogger(String serviceName, ServiceMessage serviceMessage) {
        this.serviceName = serviceName;
        this.serviceMessage = serviceMessage;
    }

    /**
     * Записывает начало вызова.
     */
    public void start() {
        // A null ServiceMessage gives a line with only the prefix.
        write(serviceMessage != null ? serviceMessage.message() : null);
    }

    public void params(Object... args) {
        // An empty template, the default, writes nothing.
        if (serviceMessage != null && !serviceMessage.params().isEmpty()) {
            write("Параметры: " + format(serviceMessage.params(), args));
        }
    }

    public void result(Object... args) {
        if (serviceMessage != null && !serviceMessage.result().isEmpty()) {
            write("Результат: " + format(serviceMessage.result(), args));
        }
    }

    public void message(String pattern, Object... args) {
        write(format(pattern, args));
    }

    public void error(String message) {
        write("Ошибка: " + message);
    }

    private void write(String text) {
        StringBuilder sb = new StringBuilder("[").append(serviceName).append("]");
        if (text != null) {
            sb.append(' ').append(text);
        }
        Handler.writeLog(sb.toString());
    }

    /**
     * Ошибка подстановки (например, не дата для {0,date,...}) не прерывает запрос: тогда
     * аргументы пишутся как есть.
     */
    private static String format(String pattern, Object... args) {
        // With no arguments the pattern is returned untouched, so a quote as in "It's" is not
        // consumed by MessageFormat.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            // For example, pattern "{0,date}" with the argument "abc" makes MessageFormat throw,
            // and the line becomes "{0,date} abc".
            StringBuilder sb = new StringBuilder(pattern);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
