/*
 * Sets a password on a fresh client's database, then mounts it through
 * Handler.mountClientDbIfExists on a background thread while the test plays the page. The test
 * polls /jsCommandProcessor/check until a command appears and posts the dialog's answer to
 * /result. The mounting thread blocks until that answer arrives, so mountAsking must start before
 * answer and on another thread. A wrong password and a cancel (a null result) both end the future
 * with "Неверный пароль"; only the right password mounts.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.Handler;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A client database with a password is mounted after the server asked the page for it (/jsCommandProcessor). */
class ClientDbPasswordIT {

    @AfterEach
    void unmount() throws Exception {
        call("/sinkerTransportBridge/unmountClientDB", null);
    }

    @Test
    void thePageIsAskedForThePasswordAndItsAnswerMounts() throws Exception {
        TestServer.installFirmware();
        String id = BridgeTestSupport.newClient("778");
        call("/sinkerTransportBridge/mountClientDB/" + id, null);
        // The password goes as a plain string body, which call sends unchanged.
        call("/sinkerTransportBridge/setDBPassword", "секрет");
        call("/sinkerTransportBridge/unmountClientDB", null);
        // With nothing pending here, any command seen later was raised by the mounts below.
        assertTrue(call("/jsCommandProcessor/check", null).isJsonNull(), "no command waits");

        // the empty password fails, the page is asked; its wrong answer or its cancel leave the database closed
        CompletableFuture<Object> mount = mountAsking(id);
        answer(id, Collections.singletonMap("pass", "неверный"));
        assertEquals("Неверный пароль", assertThrowsCause(mount).getMessage());
        mount = mountAsking(id);
        answer(id, null);
        assertEquals("Неверный пароль", assertThrowsCause(mount).getMessage());
        assertFalse(call("/sinkerTransportBridge/isClientDbMount", null).getAsBoolean());

        mount = mountAsking(id);
        answer(id, Collections.singletonMap("pass", "секрет"));
        // A non-null return from mountClientDbIfExists means it mounted; null is what the client
        // without a database gets in the next test.
        assertTrue(mount.get(20, TimeUnit.SECONDS) != null);
        assertTrue(call("/sinkerTransportBridge/isClientDbMount", null).getAsBoolean());
    }

    @Test
    void aClientWithoutADatabaseIsNotMountedAndNothingIsAsked() throws Exception {
        TestServer.installFirmware();
        // Null comes back at once and the page is not asked, as the empty command queue then
        // shows.
        assertNull(Handler.mountClientDbIfExists("no-such-client"));
        assertTrue(call("/jsCommandProcessor/check", null).isJsonNull());
    }

    /** Handler.mountClientDbIfExists as the program calls it, on a thread of its own since it waits for the page. */
    private static CompletableFuture<Object> mountAsking(String id) {
        // Runs on the common pool, because the call blocks until the page answers.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Handler.mountClientDbIfExists(id);
            } catch (Exception e) {
                // Keeping the message lets assertThrowsCause compare the handler's own text
                // through getCause().
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /** What application.js does: polls /check, and sends the dialog's answer to /result. */
    private static void answer(String id, Object result) throws Exception {
        JsonElement command = JsonNull.INSTANCE;
        // Up to 100 polls 100 ms apart, about 10 seconds; if nothing arrives, getAsJsonObject
        // below fails on JsonNull.
        for (int i = 0; i < 100 && command.isJsonNull(); i++) {
            Thread.sleep(100);
            command = call("/jsCommandProcessor/check", null);
        }
        JsonObject c = command.getAsJsonObject();
        assertEquals("showDbPassDialog", c.get("commandId").getAsString());
        assertEquals(id, c.getAsJsonObject("commandData").get("clientId").getAsString());
        assertEquals("Клиент 778", c.getAsJsonObject("commandData").get("clientName").getAsString());
        // A null result stands for the dialog being cancelled.
        call("/jsCommandProcessor/result", Collections.singletonMap("result", result));
    }

    /**
     * Waits up to 20 seconds: an exceptional end returns its cause, a normal end fails the test
     * with "mounted", and a timeout propagates as TimeoutException.
     */
    private static Throwable assertThrowsCause(CompletableFuture<Object> mount) throws Exception {
        try {
            mount.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("mounted");
    }
}
