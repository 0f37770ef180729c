/*
 * REST service at /dialupTransportBridge that forwards phone book listing, dialing and hanging up
 * to the DialUP singleton, one call per endpoint, returning the entry list or nothing.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.harver.core.DialUP;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.List;
import java.util.Map;

@Path("/dialupTransportBridge")
public class DialupTransportBridgeService implements IService {

    @POST
    @Path("/getEntries")
    @ServiceMessage(message = "Получить записи из телефонной книжки")
    public List<String> getEntries() {
        return DialUP.getInstance().getEntries();
    }

    @POST
    @Path("/dialConnection")
    @ServiceMessage(message = "Установить соединение по указанной записи")
    public void dialConnection(final Map<String, String> data) {
        // The request map is read by the keys "entry", "userName" and "password"; any absent key
        // is passed on as null.
        String entry = data.get("entry");
        String userName = data.get("userName");
        String password = data.get("password");
        DialUP.getInstance().dialConnection(entry, userName, password);
    }

    @POST
    @Path("/hangUpConnection")
    @ServiceMessage(message = "Разорвать текущее соединение")
    public void hangUpConnection() {
        DialUP.getInstance().hangUpConnection();
    }
}
