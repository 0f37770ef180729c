package com.melrinia.sinker.services.impl.remote.registry;

import __.ServiceException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncRegisterKey;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.xml.XMLElement;

import java.util.Map;

public class RegistryServiceHelper {

    /**
     * Sends client info built from the params to the server. An error returned as data becomes
     * SinkerException code 4; any other data must be a Map.
     */
    public RegistryResponse register(Map<String, Object> registryParams) throws SinkerException, ServiceException {
        SyncRegisterKey sync = new SyncRegisterKey();
        XMLElement info = sync.createXmlClientInfo(registryParams);
        ServerResponse response = sync.sendServerRequest(info);

        Object data = response.getData();
        if (data instanceof Throwable) {
            throw new SinkerException(4, ((Throwable) data).getMessage());
        }
        return new RegistryResponse((Map) data);
    }
}
