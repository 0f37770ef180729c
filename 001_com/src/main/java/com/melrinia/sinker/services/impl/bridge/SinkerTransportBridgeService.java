/*
 * Exposes client-side control operations as POST endpoints under /sinkerTransportBridge, each
 * delegating to static helpers. Handler mounts and unmounts the client database and sets its
 * password, TransportSystem is reinitialised, PcBankingServer is stopped and JsBridgeProxy
 * receives resources. doRequest is the one path that carries data: a request string is parsed into
 * a Request, run by a shared LocalRequestor, and answered with a Response. A requestor failure is
 * answered with an error Response carrying the same uid.
 */
package com.melrinia.sinker.services.impl.bridge;

import __.BankingException;

import com.melrinia.pc_banking.engine.PcBankingJsBridge;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.LocalRequestor;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;
import java.util.Map;

@Path(value = "/sinkerTransportBridge")
public class SinkerTransportBridgeService implements IService {

    /**
     * One LocalRequestor is created per service instance and reused by every doRequest call.
     */
    private final LocalRequestor requestor = new LocalRequestor();

    @POST
    @Path(value = "/unmountClientDB")
    @ServiceMessage(message = "Размонтировать текущую базу клиента")
    public void unmountClientDB () throws BankingException, SinkerException {
        Handler.unmountClientDB();
    }

    @POST
    @Path(value = "/mountClientDB/{clientId}")
    @ServiceMessage(message = "Установить текущую базу клиента")
    public void mountClientDB (@PathParam("clientId") String clientId, String password) throws BankingException, SinkerException {
        // clientId comes from the path and the password from the request body.
        Handler.mountClientDB(clientId, password);
    }

    @POST
    @Path(value = "/isClientDbMount")
    @ServiceMessage(message = "Проверить, подключена ли БД клиента")
    public boolean isClientDbMount () {
        return Handler.isClientDbMount();
    }

    @POST
    @Path(value = "/isNeedSynchronize")
    @ServiceMessage(message = "Проверить, необходимость продолжения синхронизации")
    public boolean isNeedSynchronize () throws BankingException {
        IVelnovioDao dao = Handler.getIbankDao();
        RefsMetaInfo refs = dao.load(RefsMetaInfo.class);
        // Synchronisation counts as needed unless the stored NeedSynchronize value is exactly
        // "false". A missing entry (null) or any other text, such as "FALSE", yields true.
        if (!"false".equals(refs.refs.get("NeedSynchronize")))
            return true;
        return false;
    }

    @POST
    @Path(value = "/doRequest")
    @ServiceMessage(message = "Обработать запрос")
    public Response doRequest (String request) throws IOException {
        // Any exception from parsing reaches the caller, since only SinkerException from the
        // requestor is caught below.
        Request rq = OfflineUtils.parseObject(request, Request.class);
        Handler.writeDebugLog("DO-REQUEST. UID: " + rq.uid);
        Response response;
        try {
            response = requestor.doLocalRequest(rq);
        } catch (SinkerException ex) {
            Handler.writeLog("Произошла ошибка при выполнении запроса " + request, ex);
            // The failure becomes an error Response tagged with the request's uid and the
            // exception message, so the caller can still match it to its request.
            return new Response(rq.uid, ex.getMessage(), "error");
        }
        Handler.writeDebugLog("DO-RESPONSE. UID: " + response.uid);
        return response;
    }

    @POST
    @Path(value = "/setDBPassword")
    @ServiceMessage(message = "Установить пароль на БД клиента")
    public void setDBPassword (String password) throws SinkerException {
        Handler.setDBPassword(password);
    }

    @POST
    @Path(value = "/shutdown")
    @ServiceMessage(message = "Завершить работу")
    public void shutdown () {
        // Client properties are stored first, before the server stop begins, and the endpoint
        // returns without waiting for the stop to finish.
        ClientPropertiesHelper.getInstance().getClientProperties().store();
        // Остановка сервера выполняется в отдельном потоке
        new Thread(PcBankingServer::stop).start();
    }

    /**
     * Переинициализация транспортного объекта.
     */
    @POST
    @Path(value = "/reInitTransportSystem")
    @ServiceMessage(message = "Реинициализация транспортной системы")
    public void reInitTransportSystem () {
        TransportSystem.reInit();
    }

    @POST
    @Path(value = "/installFirmwareResources")
    @ServiceMessage(message = "Установка ресурсов")
    public void installFirmwareResources (Map<String, Object> resources) {
        // The whole resources map goes to a new PcBankingJsBridge, which replaces the instance
        // held by JsBridgeProxy.
        JsBridgeProxy.setInstance(new PcBankingJsBridge(resources));
        // "Offline/" is joined with the User-Agent entry, and a missing entry produces
        // "Offline/null".
        JsBridgeProxy.setUserAgent("Offline/" + resources.get("User-Agent"));
    }

}
