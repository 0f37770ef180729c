/*
 * Returns the client information stored in the client database during sync as a JSON object.
 * invoke requires the client DAO, loads the stored ClientInfo and parses its content text into a
 * Map for the "object" response.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Сведения о клиенте из его базы (CLIENT_INFO), полученные при синхронизации: "main" (реквизиты),
 * "properties" (свойства клиента), "permissions", "banks", "accounts", "multiclients".
 */
public class ClientPropertiesLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao clientDao = (IVelnovioDao) request.param.get("$client_dao");
        // Without a mounted client database there is nothing to read, so the request fails before
        // any DAO call.
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        try {
            ClientInfo info = clientDao.loadClientInfo();
            if (info == null || info.content == null)
                throw new SinkerException(4, Messages.get("ClientInfoNotFound"));
            return new Response(request.uid, OfflineUtils.parseObject(info.content, Map.class), "object");
        } catch (px | IOException e) {
            Handler.writeLog("ClientPropertiesLoader: " + Messages.get("ClientInfoNotFound"), e);
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
