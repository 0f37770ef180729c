/*
 * Lists every stored KeyInfo record as a list response. Each key becomes a Content with short
 * codes: FIO owner, LD last login, ID, ED end date, T type and ST status. The header carries
 * content type "KeysInfo" and echoes the request's Filter parameter, which is not applied here. A
 * DAO failure is logged and rethrown as SinkerException code 4.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetKeysInfo implements RequestHandler {
    @Override
    public Response invoke(Request r) throws SinkerException {

        RequestParam param = r.param;

        ListResponse response = prepareResponse((IVelnovioDao) param.get("$client_dao"), param);

        return new Response(r.uid, response, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Loads all keys with no filtering; the log message uses the "ReferenceContentsLoader" prefix.
     */
    public List<KeyInfo> loadKeysInfo(IVelnovioDao velnovioContext) throws SinkerException {
        try {
            return velnovioContext.list(KeyInfo.class);
        } catch (px e) {
            String message = "ReferenceContentsLoader: " + Messages.get("CanNotLoadKeysInfo");
            Handler.writeLog(message, e);
            throw new SinkerException(4, Messages.get("CanNotLoadKeysInfo"), e);
        }
    }

    private ListResponse prepareResponse(IVelnovioDao velnovioContext, RequestParam param) throws SinkerException {
        List<KeyInfo> keysInfo = loadKeysInfo(velnovioContext);

        ListResponse response = new ListResponse<>();
        List<Content> contents = new ArrayList<>();
        for (KeyInfo key : keysInfo) {
            Content content = new Content();
            content.put("FIO", key.ownerFIO);
            // LD is omitted entirely for a key that has never logged in.
            if (key.lastLoginTime != null)
                content.put("LD", DateUtils.formatDateTime(key.lastLoginTime));

            content.put("ID", Long.toString(key.id));
            content.put("ED", DateUtils.formatDate(key.endDate));
            // T joins type and chip type with "/", so type "A" with chip "B" gives "A/B", and
            // without a chip just "A".
            String zChipType = "";
            if (key.zChipType != null) {
                zChipType = '/' + key.zChipType;
            }
            content.put("T", key.type + zChipType);
            // Status is sent as a decimal string, as is ID.
            content.put("ST", Integer.toString(key.status));
            contents.add(content);
        }
        Map header = new HashMap();
        header.put("CT", "KeysInfo");
        header.put("Filter", param.getProperty("Filter"));
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(contents);

        return response;
    }
}
