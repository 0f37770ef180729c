/*
 * Serves the synchronization request. It takes the client and bank DAOs from the request
 * parameters, then runs six helpers in fixed order inside Worker.run. The helpers share one
 * SyncParams, one ClientRequests and one message list. Each step is framed by an insert message
 * before it and an OK update after it. Only when all steps finish is the NeedSynchronize flag in
 * RefsMetaInfo set to false, and the messages are returned as a "list" response.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ServerRequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.Worker;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Синхронизация с банком (uid SYNCHRONIZER): сведения о клиенте, справочники, отправка
 * подписанных документов, статусы документов, выписка, прочие записи банка о клиенте - шагами по порядку под Worker, так что на
 * это время изменяющие запросы запрещены. Результат - сообщения шагов для страницы.
 */
public class SynchronizeProcessor implements ServerRequestHandler {

    @Override
    public ServerResponse invoke(ServerRequest request) throws Exception {
        IVelnovioDao clientDao = (IVelnovioDao) request.param.get("$client_dao");
        IVelnovioDao bankDao = (IVelnovioDao) request.param.get("$ibank_dao");
        if (clientDao == null) {
            // Refused before Worker.run, so no step starts without a client database.
            throw new SinkerException(4, "Для синхронизации необходимо подключить БД клиента");
        }
        return Worker.run(() -> {
            // Read inside Worker.run, together with the steps that use it.
            ClientSyncInfo info = clientDao.loadClientSyncInfo();
            if (info == null) {
                throw new SinkerException(4, "Не найдены сведения о синхронизации клиента");
            }
            // Built once from the stored timestamps and passed to every step.
            SyncParams params = new SyncParams(info.syncTimestamp, info.docsTimestamp);
            ClientRequests clientRequests = new ClientRequests();
            List<ServerResponse> messages = new ArrayList<>();
            List<AbstractSyncRequestHelper> steps = Arrays.asList(new SyncClientInfoHelper(), new SyncRefsHelper(),
                    new SyncDocsHelper(), new SyncStatusesHelper(), new SyncOpersHelper(), new SyncRecordsHelper());
            Handler.writeLog("Синхронизация: начало");
            for (AbstractSyncRequestHelper step : steps) {
                // If a step throws, its OK message is never added, later steps do not run, and the
                // flag below stays unchanged.
                messages.add(ActionInfo.makeInsert(step.getRequestName(), "Шаг синхронизации " + step.getRequestName()));
                step.execute(params, clientDao, bankDao, clientRequests, messages);
                messages.add(ActionInfo.makeUpdate(step.getRequestName(), "OK", "Шаг синхронизации выполнен"));
            }
            RefsMetaInfo meta = bankDao.load(RefsMetaInfo.class);
            if (meta != null) {
                // Reached only after every step succeeded; without RefsMetaInfo nothing is
                // written.
                meta.refs.set("NeedSynchronize", "false");
                bankDao.updateOrm(meta);
            }
            Handler.writeLog("Синхронизация: конец");
            // Answers under the request's uid with every step message in order.
            return new ServerResponse(request.uid, messages, "list");
        });
    }
}
