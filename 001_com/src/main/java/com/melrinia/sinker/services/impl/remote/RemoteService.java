/*
 * Exposes the /remote REST endpoints for registration, images, key certificate export, statement
 * import and one-time-password confirmation of documents. Most methods build a ServerRequest from
 * a command string, attributes and an optional body, hand it to RemoteHelper.delegate and read the
 * returned map, while registration, image, export, import and token calls go to dedicated helpers.
 * The injected ServiceLogger receives params and result values that fill the numbered placeholders
 * of each @ServiceMessage in order. checkHttpsCertificate and trustCurrentHost share the
 * TransportSystem singleton and the stored EndpointSettings profile: the first reports a host that
 * is not listed, the second records the user's decision about it.
 */
package com.melrinia.sinker.services.impl.remote;

import __.ServiceException;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncGetImage;
import com.melrinia.sinker.core.EndpointSettings;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmDocRequest;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmDocResponse;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmationInfoRequest;
import com.melrinia.sinker.services.impl.remote.confirm.OtpSmsRequest;
import com.melrinia.sinker.services.impl.remote.export.ExportKeyCertificateHelper;
import com.melrinia.sinker.services.impl.remote.export.ExportKeyCertificateRequest;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersHelper;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersRequest;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersResponseItem;
import com.melrinia.sinker.services.impl.remote.registry.ClientInfoRequest;
import com.melrinia.sinker.services.impl.remote.registry.RegistryResponse;
import com.melrinia.sinker.services.impl.remote.registry.RegistryServiceHelper;
import com.melrinia.sinker.services.impl.remote.registry.TestKeyRequest;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.TransportException;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.web.protocol.Content;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@Path("/remote")
public class RemoteService implements IService {

    /**
     * Метод регистрирует нового клиента.
     */
    @POST
    @Path("/newClient")
    @ServiceMessage(message = "Регистрация нового клиента", result = "[systemId={0}, systemName={1}, keyId={2}]")
    public RegistryResponse registerNewClient(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") Map<String, Object> params) throws SinkerException, ServiceException {
        // Both registration endpoints pass the raw parameter map to the same
        // RegistryServiceHelper.register call, so what gets registered depends only on the map
        // contents.
        RegistryResponse response = new RegistryServiceHelper().register(params);
        // The three values fill {0}, {1} and {2} of the result template in that order, so
        // reordering them changes the logged text.
        logger.result(response.getSystemId(), response.getSystemName(), response.getKeyId());
        return response;
    }

    /**
     * Метод регистрирует новый ключ для пользователя.
     */
    @POST
    @Path("/newKey")
    @ServiceMessage(message = "Регистрация нового ключа", result = "[systemId={0}, systemName={1}, keyId={2}]")
    public RegistryResponse registerNewKey(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") Map<String, Object> params) throws SinkerException, ServiceException {
        RegistryResponse response = new RegistryServiceHelper().register(params);
        logger.result(response.getSystemId(), response.getSystemName(), response.getKeyId());
        return response;
    }

    /**
     * Метод получает изображение с сервера.
     */
    @GET
    @Path("/image")
    @ServiceMessage(message = "Получение изображения с сервера")
    public String getServerImage(@QueryParam("url") String sKey) throws SinkerException {
        return new SyncGetImage().getServerImageUrl(sKey);
    }

    /**
     * Метод экспортирует сертификат ключа
     */
    @POST
    @Path("/exportKeyCertificate")
    @ServiceMessage(message = "Экспорт сертификата ключа")
    public ExportResponse exportKeyCertificate(@NotNull(message = "Отсутствуют параметры запроса") ExportKeyCertificateRequest request) throws SinkerException {
        return new ExportKeyCertificateHelper().exportKeyCertificate(request);
    }

    /**
     * Метод импортирует выписки по внешним счетам
     */
    @POST
    @Path("/import/extOpers")
    @ServiceMessage(message = "Импорт выписок по внешним счетам", params = "[тип_документа={0}, формат_импорта={1}]", result = "[количество_обработанных_файлов_импорта={0}]")
    public List<ImportExtOpersResponseItem> importExtOpers(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") ImportExtOpersRequest request) throws SinkerException {
        // Logged before the import runs, so the document type and format are recorded even if the
        // helper throws.
        logger.params(request.getDocType(), request.getImportFormat());

        List<ImportExtOpersResponseItem> resultList = new ImportExtOpersHelper(request).importExtOpers();

        // Only the number of response items is logged, filling the single count placeholder.
        logger.result(resultList.size());
        return resultList;
    }

    /**
     * Метод получает все привязанные к сотруднику средства подтверждения
     */
    @GET
    @Path("/clientTokens")
    @ServiceMessage(message = "Получение всех привязанных сотруднику средств подтверждения")
    public Map<String, Object> getClientTokens() throws SinkerException {
        return new SyncGetClientTokensHelper().getClientTokens();
    }

    @POST
    @Path("/testKey")
    @ServiceMessage(message = "Проверка нового ключа проверки ЭП", params = "[id_ключа={0}, сообщение={1}, подпись={2}]")
    public void testKey(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") @Valid TestKeyRequest request) throws SinkerException {
        // Logged before the remote call, so the key id, message and signature are recorded even
        // when the check fails.
        logger.params(request.getKeyId(), request.getMessage(), request.getSignature());

        // The request map goes as the body with empty attributes; the delegate result is ignored,
        // so the endpoint reports only completion or a thrown exception.
        ServerRequest sr = new ServerRequest("TEST_KEY", new Properties(), request.toMap());
        new RemoteHelper().delegate(sr);
    }

    @GET
    @Path("/clientName")
    @ServiceMessage(message = "Получение информации о клиенте", params = "[id_ключа={0}, сообщение={1}, подпись={2}]", result = "Наименование клиента: {0}")
    public String getClientName(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ClientInfoRequest request) throws SinkerException {
        logger.params(request.getKeyId(), request.getMessage(), request.getSignature());

        ServerRequest sr = new ServerRequest("GET_CLIENT_INFO", new Properties(), request.toMap());
        // The reply is read as a map; its name entry is both logged and returned, and a reply
        // without that entry yields null.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) new RemoteHelper().delegate(sr);
        logger.result(result.get("name"));
        return (String) result.get("name");
    }

    @GET
    @Path("/sessionId")
    @ServiceMessage(message = "Получение идентификатора сессии", params = "[тип_подтверждения={0}, тип_документа={1}, групповая_подпись={2}]", result = "Идентификатор сессии: {0}")
    public String getSessionId(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ConfirmationInfoRequest request) throws SinkerException {
        logger.params(request.getConfirmType(), request.getDocType(), request.getGroup());

        // Unlike testKey and getClientName, the request data travels as ServerRequest attributes
        // via toProperties, with no body.
        ServerRequest sr = new ServerRequest("GET_CONFIRMATION_INFO", request.toProperties());
        //noinspection unchecked
        Map<String, Object> result = (Map<String, Object>) new RemoteHelper().delegate(sr);

        // Failure is signalled inside the reply: an exception entry of "true" (case ignored by
        // Boolean.valueOf) throws SinkerException with code 4 and the reply's msg, while a missing
        // entry parses as false.
        if (Boolean.valueOf((String) result.get("exception")))
            throw new SinkerException(4, (String) result.get("msg"));
        // On success the SESSION_ID entry is both logged and returned.
        logger.result(result.get("SESSION_ID"));
        return (String) result.get("SESSION_ID");
    }

    @POST
    @Path("/sendOtpSms")
    @ServiceMessage(message = "Отправка одноразового пароля для подтверждения документов по СМС", params = "[id_сессии={0}, id_документов={1}, тип_документов={2}]")
    public void sendOtpSms(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") @Valid OtpSmsRequest request) throws SinkerException, IOException {
        logger.params(request.getSessionId(), request.getIds(), request.getContentType());

        // The request is round-tripped through JSON so that each serialized field becomes an entry
        // of the Properties sent as the command's attributes.
        String json = OfflineUtils.formatToJson(request);
        Properties properties = OfflineUtils.parseObject(json, Properties.class);

        ServerRequest sr = new ServerRequest("SEND_OTP_SMS", properties);
        new RemoteHelper().delegate(sr);
    }

    @POST
    @Path("/confirmDoc")
    @ServiceMessage(message = "Подтверждение документа одноразовым паролем", params = "[тип_документа={0}, id_документов={1}, одноразовый_пароль={2}, способ_подтверждения={3}, id_сессии={4}, серийный_номер={5}]", result = "Результат выполнения: {0}; Код ответа: {1}; Сообщение: {2}")
    public ConfirmDocResponse confirmDoc(@Context ServiceLogger logger, @NotNull(message = "Отсутствуют параметры запроса") @Valid ConfirmDocRequest request) throws IOException, SinkerException {
        logger.params(request.getContentType(), request.getIds(), request.getOtp(), request.getOtpt(), request.getSessionId(), request.getSerialId());

        Properties attrs = new Properties();
        // The only attribute sent with CONFIRM_DOC; the request data itself travels as the body.
        attrs.put("Format", "gzip");

        // The request is converted through JSON into a Content node, which becomes the body of the
        // command.
        String json = OfflineUtils.formatToJson(request);
        Content node = OfflineUtils.parseObject(json, Content.class);

        ServerRequest sr = new ServerRequest("CONFIRM_DOC", attrs, node);

        // ConfirmDocResponse is built from the reply map together with the request's document ids.
        @SuppressWarnings("unchecked")
        ConfirmDocResponse response = new ConfirmDocResponse((Map<String, Object>) new RemoteHelper().delegate(sr), request.getIds());
        logger.result(response.getCode(), response.getOtpcode(), response.getMsg());
        return response;
    }

    /**
     * Данный метод проводит проверку сертификата безопасности,
     * предъявляемого сервером.
     *
     * <p>Метод возвращает описание хоста, информация по которому
     * не соответствует информации, сохранённой в профиле. Если
     * проверка завершается успешно (хост найден в профиле
     * или ошибка не произошла), то возвращается пустое значение.</p>
     *
     * @param dao          Объект для работы с БД (в профиле).
     * @param throwOnError Пробрасывать ли прочие ошибки вызывающему.
     * @return Описание хоста, либо пустое значение.
     * @throws Exception При возникновении ошибки.
     */
    @POST
    @Path("/checkHttpsCertificate")
    @ServiceMessage(message = "Проверка сертификата")
    public String checkHttpsCertificate(@Context(value = "ibank_dao") IVelnovioDao dao, boolean throwOnError) throws Exception {
        // Получаем транспортную систему Sinker.
        TransportSystem client = TransportSystem.getInstance();
        // Сбрасываем информацию об атрибуте Host
        client.changeHostName(null);

        // Проверка сертификата: если клиент не работает по протоколу HTTPS, ничего не делаем.
        if (client.isUseHttps()) {
            // Подготавливаем запрос
            Properties attrs = new Properties();
            // A plain GET is issued only to open the HTTPS connection; its reply is ignored and
            // only a thrown exception affects the result.
            attrs.put("METHOD", "GET");
            ServerRequest sr = new ServerRequest("CHECK_HTTPS_CONNECTION", attrs);

            // Only a TransportException with code 3 is checked against the profile; other
            // transport errors and SinkerException go to the throwOnError handling below.
            try {
                // Выполняем запрос GET по протоколу HTTPS
                TransportSystem.doRequest(sr);
            } catch (TransportException e) {
                // Если ошибка связана с проблемами, связанными с верификацией хоста, то возвращаем строку с текущими значениями
                if (e.getCode() == 3) {
                    // Получаем информацию о хосте по текущему имени хоста, полученному из транспортной системы.
                    NetworkHelper.HostInfo host_info = NetworkHelper.getHostInfo(client.getHostName());

                    // Сверка с данными профиля.
                    EndpointSettings ep = dao.load(EndpointSettings.class);
                    // With no stored profile an empty one is inserted and the host is reported as
                    // unlisted, so the first such failure always returns a description and later
                    // calls find a profile. Otherwise checkHost is tried with both the name and
                    // the IP, either of which may be null from getHostInfo.
                    if (ep == null) {
                        // Источник данных пустой, добавляем в него пустой объект сетевого профиля без редактирования
                        // белого списка.
                        dao.insertOrm(new EndpointSettings());
                    } else {
                        // На основе загруженных из БД данных проверяем текущее значение хоста или IP-адреса.
                        if (ep.checkHost(host_info.host) || ep.checkHost(host_info.ip)) {
                            // Если текущий хост или IP-адрес находится в белом списке, то помечаем его как доверенный.
                            client.trustCurrentEndpoint();
                            // И возвращаем пустое значение (см. описание метода).
                            return null;
                        }
                    }
                    // Хост не найден в профиле. Возвращаем сформированную строку с именем хоста/IP-адресом.
                    return host_info.toString();
                }
                // For other transport errors, throwOnError chooses between rethrowing without
                // logging and logging without rethrowing.
                if (throwOnError)
                    throw e;
                else
                    Handler.getLog().write(e);

            } catch (SinkerException e) {
                // A SinkerException is always logged first, then also rethrown when throwOnError
                // is set.
                Handler.getLog().write(e);

                if (throwOnError) throw e;
            }
        }
        // Reached when HTTPS is off, the GET succeeded, or an error was logged without rethrow;
        // null means there is no host to ask the user about.
        return null;
    }

    /**
     * Applies the user's decision about the current host to the stored profile: trusting appends
     * it and marks the endpoint trusted, distrusting removes it. The profile is written back only
     * when appendHost or removeHost report a change, so repeating the same choice causes no
     * update. ep is used without a null check; checkHttpsCertificate inserts a profile when none
     * exists, so it is expected to run before this method.
     */
    @POST
    @Path("/trustCurrentHost")
    @ServiceMessage(message = "Обработка хоста, которому доверяет пользователь")
    public void trustCurrentHost(@Context(value = "ibank_dao") IVelnovioDao dao, boolean trusted) throws ServiceException {
        // Получаем объект транспортной системы и значение текущего хоста
        TransportSystem client = TransportSystem.getInstance();
        // The name reported by the transport is stored as is; checkHttpsCertificate also matches a
        // listed IP, but this method never adds the IP separately.
        String host = client.getHostName();
        // Загружаем сетевой профиль
        EndpointSettings ep = dao.load(EndpointSettings.class);

        if (trusted) {
            // Добавляем текущий хост в список доверенных и при изменении обновляем данные профиля.
            if (ep.appendHost(host)) dao.updateOrm(ep);

            // Помечаем текущий хост как доверенный.
            client.trustCurrentEndpoint();
        }

        // Nothing here reverses trustCurrentEndpoint; distrusting only removes the host from the
        // stored list.
        if (!trusted && ep.removeHost(host)) dao.updateOrm(ep); // Убираем из доверенных
    }
}
