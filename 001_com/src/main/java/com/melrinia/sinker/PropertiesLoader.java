/*
 * Splits the NAMES parameter on ";" and passes the resulting names as an array to
 * SystemProperties.map, whose result goes to the page as one object. A px failure is logged and
 * becomes code 4 with the CanNotLoadProperties message.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

/**
 * Системные свойства для страницы (GET_PROPERTIES): имя - значение. Параметр NAMES (имена через
 * ";") ограничивает ответ этими свойствами, без него - все свойства.
 */
public class PropertiesLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        List<String> names = StringUtils.split(request.param.getProperty("NAMES"), ";");
        try {
            return new Response(request.uid, SystemProperties.map(names.toArray(new String[0])), "object");
        } catch (px e) {
            Handler.writeLog("PropertiesLoader: " + Messages.get("CanNotLoadProperties"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadProperties"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
