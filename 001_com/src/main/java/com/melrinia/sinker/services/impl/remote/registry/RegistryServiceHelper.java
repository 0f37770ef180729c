/*
 * Registers a client on the server and then prepares its local database. register sends client
 * info built from the given parameters and converts the reply map into a RegistryResponse. It then
 * uses the response's system id to create the database file, but only when that file does not
 * exist yet.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import __.ServiceException;
import __.pw;
import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncRegisterKey;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.xml.XMLElement;

import java.io.File;
import java.util.Map;

public class RegistryServiceHelper {

    public RegistryResponse register(Map<String, Object> registryParams) throws SinkerException, ServiceException {
        SyncRegisterKey sync = new SyncRegisterKey();
        XMLElement info = sync.createXmlClientInfo(registryParams);
        ServerResponse response = sync.sendServerRequest(info);

        Object data = response.getData();
        // A Throwable returned as data becomes a SinkerException with code 4 and the same message.
        // Any other data is cast straight to a Map.
        if (data instanceof Throwable) {
            throw new SinkerException(4, ((Throwable) data).getMessage());
        }
        RegistryResponse registryResponse = new RegistryResponse((Map) data);
        createClientDatabase(registryResponse.getSystemId());
        return registryResponse;
    }

    /**
     * The client database db/<systemId>.odb appears with its sync record (empty password), so the
     * client can be mounted and synchronised. An existing database is left as it is.
     */
    private void createClientDatabase(String systemId) throws SinkerException {
        // A null id skips creation, so register still returns its response without making a local
        // database.
        if (systemId == null || new File(DatabaseManager.DB_DIR, systemId + ".odb").exists()) {
            return;
        }
        pw db = DatabaseManager.getDatabase(systemId + ".odb");
        try {
            db.b();
            try {
                db.createSchema(ClientSyncInfo.class);
                ClientSyncInfo info = new ClientSyncInfo();
                info.clientId = systemId;
                info.password = "";
                db.insert(info);
            } finally {
                db.c();
            }
        } catch (px e) {
            // Only px is translated here; it becomes code 4 with the client's system id in the
            // message.
            throw new SinkerException(4, "Не удалось создать БД клиента " + systemId, e);
        }
    }
}
