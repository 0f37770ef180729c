/*
 * Receives a synchronization request as raw text, parses it into a ServerRequest and runs it
 * through the handler that the shared SynchronizeHandler picks by the request uid. Before dispatch
 * the request params get DAOs for the client database, when one exists, and for the main database.
 * The certificate check in doSynchronizeRequest reads the main-database DAO, so these must be
 * added first. After dispatch the DAOs are removed again. An exception returned as data is
 * replaced by its message text before the response is logged and returned.
 */
package com.melrinia.sinker.services.impl.bridge;

import __.Database;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.ServerRequestHandler;
import com.melrinia.sinker.SynchronizeHandler;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.RemoteService;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;

import java.io.IOException;
import java.util.Properties;

@Path("/synchronizeTransportBridge")
public class SynchronizeTransportBridgeService implements IService {
    
    /**
     * Created once per service instance and reused for every request to resolve the uid-specific
     * ServerRequestHandler.
     */
    private final SynchronizeHandler handler;

    public SynchronizeTransportBridgeService() {
        handler = new SynchronizeHandler();
    }
    
    @POST
    @Path("/doRequest")
    @ServiceMessage(message = "Обработать запрос синхронизации")
    public ServerResponse doRequest(final String rawRequest) throws IOException {
        Handler.writeDebugLog("DO-SYNC-REQUEST: " + rawRequest);
        ServerRequest request = OfflineUtils.parseObject(rawRequest, ServerRequest.class);
        // DAO-шки для клиентской и основной БД
        Database clientDatabase = Handler.getClientDatabase();
        // The parsed request may carry no params, and the DAO puts below need a Properties object
        // to write into.
        if (request.param == null) {
            request.param = new Properties();
        }
        // Without a client database the "$client_dao" key is simply absent, so handlers see no
        // client DAO.
        if (clientDatabase != null) {
            request.param.put("$client_dao", DaoFactory.createDao(IVelnovioDao.class, clientDatabase));
        }
        // Always added; doSynchronizeRequest casts this entry for the HTTPS certificate check.
        request.param.put("$ibank_dao", DaoFactory.createDao(IVelnovioDao.class, Handler.getMainDatabase()));
        // вызываем синхронный запрос
        ServerResponse response = doSynchronizeRequest(request);
        // чистим параметры от ненужных DAO
        request.param.remove("$client_dao");
        // The DAOs are needed only for the duration of the call and are dropped before the
        // response is logged.
        request.param.remove("$ibank_dao");
        // стараемся удалить обертки типов исключений если оно их содержит
        if (response.getData() instanceof Exception) {
            // This branch covers error responses built by doSynchronizeRequest, where data holds
            // the caught exception. A null message leaves data null.
            Exception e = (Exception) response.getData();
            String sm = e.getMessage();
            // The first two characters are cut only when the message starts with a colon, so ": no
            // data" becomes "no data".
            if (sm != null && sm.indexOf(":") == 0) {
                sm = sm.substring(2);
            }
            response.data = sm;
        }
        Handler.writeDebugLog("DO-SYNC-RESPONSE: " + OfflineUtils.formatToJson(response));
        return response;
    }
    
    /**
     * Any exception from the certificate check, the handler lookup or invoke is logged with the
     * uid and returned as an "error" response carrying the exception, which doRequest then turns
     * into text.
     */
    private ServerResponse doSynchronizeRequest(ServerRequest request) {
        try {
            // По HTTPS узел банка сверяется со списком доверенных узлов профиля: после запуска
            // программы доверие к нему иначе не восстанавливается.
            new RemoteService().checkHttpsCertificate((IVelnovioDao) request.param.get("$ibank_dao"), false);
            ServerRequestHandler requestHandler = handler.getRequestHandler(request.uid);
            return requestHandler.invoke(request);
        } catch (Exception e) {
            Handler.writeLog("При выполнении "+request.uid, e);
            return new ServerResponse(request.uid, e, "error");
        }
    }
}
