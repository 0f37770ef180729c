/*
 * REST service at /clientPropertiesBridge that lists, sets and removes client properties through
 * the ClientPropertiesHelper singleton, whose properties object is loaded on first access.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.transport.ClientProperties;

import java.util.Map;
import java.util.Properties;

@Path("/clientPropertiesBridge")
public class ClientPropertiesBridgeService implements IService {

    @POST
    @Path("/getClientAllProps")
    @ServiceMessage(message = "Получить список свойств")
    public Properties getClientAllProps() {
        return getClientProperties().getAll();
    }

    @POST
    @Path("/setClientProperty")
    @ServiceMessage(message = "Установить свойство")
    public void setClientProperty(final Map<String, String> data) {
        String key = data.get("key");
        String value = data.get("value");
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // other value makes the property non-shared.
        boolean isShared = Boolean.parseBoolean(data.get("shared"));
        getClientProperties().setProperty(key, value, isShared);
    }

    @POST
    @Path("/removeClientProperty")
    @ServiceMessage(message = "Удалить свойство")
    public void removeClientProperty(String key) {
        getClientProperties().remove(key);
    }

    /**
     * Uses the non-safe path: if the properties are not yet loaded and connection settings fail to
     * load, the call throws RuntimeException.
     */
    private ClientProperties getClientProperties() {
        return ClientPropertiesHelper.getInstance().getClientProperties();
    }
}
