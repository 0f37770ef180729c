/*
 * Wraps the handler supplier so that each server thread lazily gets its own handler instance
 * through a ThreadLocal. It also counts requests and records the time of the last one, so usage()
 * can tell whether the server has been used recently.
 */
package com.melrinia.pc_banking.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class PcBankingHttpHandlerDispatcher implements HttpHandler {
    private final ThreadLocal<HttpHandler> httpHandlers;

    private volatile int counter;
    private volatile long lastTime = System.currentTimeMillis();

    PcBankingHttpHandlerDispatcher(Supplier<HttpHandler> creator) {
        this.httpHandlers = new ThreadLocal<HttpHandler>() {
            @Override
            protected HttpHandler initialValue() {
                return creator.get();
            }
        };
    }

    /**
     * Before any request, the idle window is 5 minutes from construction; after the first request
     * it is 30 minutes from the latest one.
     */
    boolean usage() {
        //Если был запрос в течении 30(5) минут
        long min = counter == 0 ? 5 : 30;
        if (System.currentTimeMillis() - lastTime < TimeUnit.MINUTES.toMillis(min)) {
            return true;
        }

        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Updated before delegating, so a request that is still running already counts as
        // activity.
        counter++;
        lastTime = System.currentTimeMillis();
        HttpHandler httpHandler = this.httpHandlers.get();
        httpHandler.handle(exchange);
    }

}
