/*
 * Checks that /sinkerTransportBridge/doRequest routes a uid and its params to the matching Handler
 * request and wraps the result as a type/data pair, unknown keys included. It also checks that
 * installing the page's firmware sets the user agent, the resources and the document definitions.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** /sinkerTransportBridge local requests to Handler keys, and the firmware of the page. */
class SinkerTransportBridgeIT {

    @Test
    void localRequestsReachTheHandlerKeys() throws Exception {
        // The new client's id must appear in the GET_CLIENTS list, matched as the text "ID":"<id>"
        // inside the serialized data.
        String id = BridgeTestSupport.newClient("779");
        JsonObject clients = request("GET_CLIENTS", Map.of());
        assertEquals("list", clients.get("type").getAsString());
        assertTrue(clients.get("data").toString().contains("\"ID\":\"" + id + "\""), clients.toString());

        JsonObject properties = request("GET_PROPERTIES", Map.of());
        assertEquals("object", properties.get("type").getAsString(), properties.toString());
        assertTrue(properties.get("data").isJsonObject(), properties.toString());

        // An unknown uid comes back as an answer of type error whose message names the key, not as
        // a failed HTTP call.
        JsonObject unknown = request("NO_SUCH_KEY", Map.of());
        assertEquals("error", unknown.get("type").getAsString());
        assertEquals("Обработчик запроса NO_SUCH_KEY не найден", unknown.get("data").getAsString());

        // Only that the answer is a JSON boolean is checked; its value is ignored.
        call("/sinkerTransportBridge/isNeedSynchronize", null).getAsBoolean();
    }

    @Test
    void theFirmwareOfThePageIsInstalled() throws Exception {
        TestServer.installFirmware();
        assertEquals("Offline/1.0", JsBridgeProxy.getUserAgent());
        assertTrue(JsBridgeProxy.getInstance().getResource("sys_res", "ref/docs-type") != null);
        assertEquals("document", Handler.getDocDefenition("doc/payment").getName());
    }

    /**
     * Wraps uid and param into the body that doRequest expects and returns the parsed answer as an
     * object.
     */
    private static JsonObject request(String uid, Map<String, String> param) throws Exception {
        return call("/sinkerTransportBridge/doRequest", Map.of("uid", uid, "param", param)).getAsJsonObject();
    }
}
