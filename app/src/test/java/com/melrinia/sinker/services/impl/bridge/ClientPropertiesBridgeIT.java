/*
 * Writes two properties through /clientPropertiesBridge, one own and one shared. It reads them
 * back through getClientAllProps and straight from properties/sinker.properties. Then it shows a
 * shared write replacing an own value under the same key, and a remove clearing that key from both
 * views. The file is opened relative to the working directory, so the test depends on where the
 * server writes it.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.melrinia.sinker.transport.ConnectionSettings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /clientPropertiesBridge keeps the client's properties in properties/sinker.properties. */
class ClientPropertiesBridgeIT {

    @Test
    void setsReadsAndRemovesPropertiesKeptInTheFile(@TempDir Path dir) throws Exception {
        // the server's own (not shared) properties go with the bank's host of the connection settings
        if (System.getProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY) == null) {
            Files.writeString(dir.resolve("connection.properties"), "HOST=localhost\n");
            System.setProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY, dir.resolve("connection.properties").toString());
        }
        call("/clientPropertiesBridge/setClientProperty", Map.of("key", "cpTest.own", "value", "1"));
        call("/clientPropertiesBridge/setClientProperty", Map.of("key", "cpTest.shared", "value", "2", "shared", "true"));
        JsonObject all = call("/clientPropertiesBridge/getClientAllProps", null).getAsJsonObject();
        assertEquals("1", all.get("cpTest.own").getAsString());
        assertEquals("2", all.get("cpTest.shared").getAsString());
        // The own value is only checked to appear somewhere among the file's values, while the
        // shared one must sit under its own key.
        assertTrue(stored().containsValue("1") && "2".equals(stored().getProperty("cpTest.shared")));

        // a shared value replaces the server's own one
        call("/clientPropertiesBridge/setClientProperty", Map.of("key", "cpTest.own", "value", "3", "shared", "true"));
        assertEquals("3", call("/clientPropertiesBridge/getClientAllProps", null).getAsJsonObject().get("cpTest.own").getAsString());

        // The key is sent as a plain string body.
        call("/clientPropertiesBridge/removeClientProperty", "cpTest.own");
        assertFalse(call("/clientPropertiesBridge/getClientAllProps", null).getAsJsonObject().has("cpTest.own"));
        // After the remove, the value 3 appears nowhere in the file.
        assertFalse(stored().containsValue("3"));
    }

    /**
     * Loads a new Properties on each call, so every check sees the file as it is at that moment.
     */
    private static Properties stored() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("properties/sinker.properties")) {
            p.load(in);
        }
        return p;
    }
}
