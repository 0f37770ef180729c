/*
 * Base for read-only list requests. A subclass fixes the stored class, the request-parameter key
 * of the DAO to read, and the message key for failures. invoke turns every record returned by list
 * into a name-to-value map inside a list response. Subclasses may narrow the records by overriding
 * list, which reaches the database through getDao.
 */
package com.melrinia.sinker;

import __.px;

import com.google.gson.ToNumberPolicy;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.GsonUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Список всех хранимых записей одного класса из базы клиента ("$client_dao") или iBank.odb
 * ("$ibank_dao"): строки - поля записей по именам, заголовок CT - имя списка.
 */
abstract class OrmListLoader implements RequestHandler {

    private final Class<?> orm;
    private final String daoKey;
    /**
     * A Messages key, used both in the log line and in the thrown exception.
     */
    private final String errorKey;

    OrmListLoader(Class<?> orm, String daoKey, String errorKey) {
        this.orm = orm;
        this.daoKey = daoKey;
        this.errorKey = errorKey;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : list(request.param))
            rows.add(toMap(o));
        Map<String, String> header = new HashMap<>();
        // The page receives the simple class name, not the fully qualified one, as the list name.
        header.put("CT", orm.getSimpleName());
        ListResponse<Map<String, Object>> response = new ListResponse<>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(rows);
        return new Response(request.uid, response, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Записи, которые попадут в ответ (по умолчанию - все записи класса).
     */
    protected List<?> list(RequestParam param) throws SinkerException {
        try {
            return getDao(param).list(orm);
        } catch (px e) {
            Handler.writeLog(getClass().getSimpleName() + ": " + Messages.get(errorKey), e);
            // A px failure is logged under the concrete subclass name and rethrown as code 4.
            throw new SinkerException(4, Messages.get(errorKey), e);
        }
    }

    protected IVelnovioDao getDao(RequestParam param) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) param.get(daoKey);
        // A missing entry is reported with the ClientDbNotMounted message whichever daoKey was
        // used.
        if (dao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        return dao;
    }

    /**
     * Поля записи по именам (через JSON, как их видит страница); целые числа остаются целыми
     * (идентификатор 1003, а не 1003.0 - в том числе в машинном экспорте этих списков).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object o) throws SinkerException {
        // The record goes out as JSON through the shared Gson and comes back through a copy built
        // from it with LONG_OR_DOUBLE. A field 1003 is therefore read as Long 1003 and 2.5 as
        // Double 2.5. The copy is rebuilt on every call.
        return GsonUtils.getGson().newBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(OfflineUtils.formatToJson(o), Map.class);
    }
}
